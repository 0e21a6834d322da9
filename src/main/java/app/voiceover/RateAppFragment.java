package app.voiceover;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.i_2;

public class RateAppFragment extends i_2 {

    private void onRateClick(View view){
        openStoreListing();
    }

    private void onBackClick(View view){
        // Leave this screen without rating
        n0().Z0();
    }

    /**
     * Tries the store app's market scheme first. On ActivityNotFoundException it falls back to the
     * web listing, and that fallback is not itself guarded.
     */
    public void openStoreListing () {
        // Leave this screen before opening the store
        n0().Z0();

        Uri marketUri = Uri.parse("market://details?id=" + P().getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        // These flags open the store in its own new task rather than on top of this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            x2(intent);
        } catch (ActivityNotFoundException e) {
            // Same package id as the market URI above, so both targets show the same listing.
            x2(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + P().getPackageName())));
        }

    }

    @Nullable
    @Override
    public View i1(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.rate_app_fragment, container, false);

        fragment.findViewById(R.id.rate).setOnClickListener(
            view -> onRateClick(view)
        );

        fragment.findViewById(R.id.no_rate).setOnClickListener(
                this::onBackClick
        );

        return fragment;
    }
}
