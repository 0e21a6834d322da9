/*
 * Builds the More tab by wiring each entry view to a fixed launcher tag. ENTRIES and TAGS are
 * parallel arrays read by index, so entry i opens TAGS[i]. The host, cast to ProgressListener in
 * onAttach, receives the tag through setName.
 */
package main;

import com.RK.voiceover.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.callbacks.ProgressListener;

/**
 * More tab: one entry for each launcher screen that no other screen opens (settings, help,
 * guide, legal, sponsor, cloud backup, premium, rating). A tap hands the entry's tag to the host.
 */
public class MoreFragment extends Fragment {

    /** Entry view ids and the LauncherActivity tags they open, pairwise. */
    private static final int[] ENTRIES = {
            R.id.more_settings, R.id.more_help, R.id.more_guide, R.id.more_legal,
            R.id.more_sponsor, R.id.more_cloud, R.id.more_premium, R.id.more_rate};
    /**
     * Must keep the same length and order as ENTRIES. A shorter array throws
     * ArrayIndexOutOfBoundsException in onCreateView, and a reordered one sends entries to the
     * wrong screens.
     */
    private static final String[] TAGS = {
            "FRG_TAG_SETTING", "FRAGMENT_TAG_HELP", "FRAGMENT_TAG_GUIDE", "FRAGMENT_TAG_LEGAL",
            "FRG_TAG_SPONSOR", "FRAGMENT_TAG_GOOGLE_DRIVE", "FRG_TAG_PREMIUM", "FRAGMENT_TAG_VOICEOVER_UPDATE"};

    private ProgressListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            // Failing at attach time means the click handlers never meet a null listener.
            throw new RuntimeException(context + " must implement ProgressListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);
        for (int i = 0; i < ENTRIES.length; i++) {
            // The tag is copied to a local so that each lambda captures its own entry's tag; for
            // example, i = 1 captures FRAGMENT_TAG_HELP.
            String tag = TAGS[i];
            // Every id in ENTRIES must exist in more_fragment, or findViewById returns null and
            // this call throws.
            view.findViewById(ENTRIES[i]).setOnClickListener(v -> listener.setName(tag));
        }
        return view;
    }
}
