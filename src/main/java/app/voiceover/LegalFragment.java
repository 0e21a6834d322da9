/*
 * Shows the legal page and opens its links in whichever app handles a view intent, falling back to
 * a toast when no app does. The host must implement ProgressListener, and the back button asks it
 * through setName to switch to the More tab's fragment tag.
 */
package app.voiceover;

import com.RK.voiceover.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.callbacks.ProgressListener;

/**
 * Legal page: opens the privacy policy or the terms of use in a browser (addresses in the
 * string resources privacy_policy_url and terms_url); back returns to the More tab.
 */
public class LegalFragment extends Fragment {

    /**
     * Set in onAttach and never cleared, so it keeps the host after detach.
     */
    private ProgressListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            // Fails at attach time, so the back button never meets a missing host.
            throw new RuntimeException(context + " must implement ProgressListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal_fragment, container, false);
        // The tag string selects which fragment the host shows next.
        view.findViewById(R.id.backButton).setOnClickListener(v -> listener.setName("FRAGMENT_TAG_MORE"));
        view.findViewById(R.id.privacy_policy).setOnClickListener(v -> openLink(R.string.privacy_policy_url));
        view.findViewById(R.id.terms_of_use).setOnClickListener(v -> openLink(R.string.terms_url));
        return view;
    }

    /** Opens the address in a browser, or shows a toast when no app can open it. */
    private void openLink(int urlRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes)));
        // Without this check, startActivity would throw ActivityNotFoundException when no app can
        // open the address.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "No app found to open the link", Toast.LENGTH_SHORT).show();
        }
    }
}
