/*
 * Provides one shared instance that holds a fixed list of remote sound-effect URLs. Callers reach
 * the list through getInstance().mMomentsURI.
 */
package com.RK.voiceover;

import java.util.Arrays;
import java.util.List;

public class ResourceManager {

    /**
     * Eagerly created when the class is initialized, so getInstance always returns this same
     * non-null object.
     */
    private static final ResourceManager Instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return Instance;
    }

    /**
     * Arrays.asList gives a fixed-size list. set() works, but add() and remove() throw
     * UnsupportedOperationException. The field is public and not final, so callers can also
     * replace the list. It holds 28 entries, and TapeRewinding.mp3 appears at two indexes, so an
     * entry is identified by its index, not its URL. Some entries contain unencoded spaces, which
     * may need percent-encoding before use as a URI.
     */
    public List<String> mMomentsURI = Arrays.asList(
            "https://media.example/gallery/moments/Applause.m4a",
            "https://media.example/gallery/moments/Cheer.m4a",
            "https://media.example/gallery/moments/Claps.m4a",
            "https://media.example/gallery/moments/Clock Ticks.m4a",
            "https://media.example/gallery/moments/Crowd Aww.m4a",
            "https://media.example/gallery/moments/Crowd Woah.m4a",
            "https://media.example/gallery/moments/Kids Hooray.m4a",
            "https://media.example/gallery/moments/Laugh.m4a",
            "https://media.example/gallery/moments/Laughter.m4a",
            "https://media.example/gallery/moments/Shhh.m4a",
            "https://media.example/gallery/moments/Suspense.m4a",
            "https://media.example/gallery/moments/WarningAlarm.m4a",
            "https://media.example/gallery/moments/BlooperBeep.mp3",
            "https://media.example/gallery/moments/BaDumTss.mp3",
            "https://media.example/gallery/moments/Crickets.mp3",
            "https://media.example/gallery/moments/Denied.mp3",
            "https://media.example/gallery/moments/Ding.mp3",
            "https://media.example/gallery/moments/DJRecordScratch.mp3",
            "https://media.example/gallery/moments/GameOver.mp3",
            "https://media.example/gallery/moments/Illuminati.mp3",
            "https://media.example/gallery/moments/MysteryAccent.mp3",
            "https://media.example/gallery/moments/Run.mp3",
            "https://media.example/gallery/moments/TapeRewinding.mp3",
            "https://media.example/gallery/moments/ThugLife.mp3",
            "https://media.example/gallery/moments/fail.mp3",
            "https://media.example/gallery/moments/Whoosh.mp3",
            "https://media.example/gallery/moments/WrongBuzzer.mp3",
            "https://media.example/gallery/moments/TapeRewinding.mp3"
    );
}
