/*
 * Stand-in for the Evernote Android SDK (com.evernote:android-sdk, not served here): only the
 * members the app calls. No Evernote account can be signed in, so no note is ever listed.
 */
package com.evernote.client.android.asyncclient;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteList;

/** Client of the signed-in user's note store. */
public class EvernoteNoteStoreClient {
    private EvernoteNoteStoreClient() {
    }

    /** The note store client of the current session. */
    public static EvernoteNoteStoreClient get() {
        return new EvernoteNoteStoreClient();
    }

    /** Lists up to maxNotes notes from offset; fails while the session is not logged in. */
    public NoteList findNotes(int offset, int maxNotes) throws Exception {
        if (!EvernoteSession.getInstance().isLoggedIn()) {
            throw new IllegalStateException("Not logged in to Evernote");
        }
        return new NoteList();
    }
}
