/*
 * Offers to rate the app: the rate button pops this screen and opens the app's store listing,
 * while the other button only pops the screen.
 */
package app.voiceover;

import com.RK.voiceover.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RateAppFragment extends Fragment {

    private void onRateClick(View view){
        openStoreListing();
    }

    private void onBackClick(View view){
        // Leave this screen without rating
        getParentFragmentManager().popBackStack();
    }

    /**
     * Tries a market: URI first and, if no activity handles it, falls back to the web store page
     * for the same package name.
     */
    public void openStoreListing () {
        // Leave this screen before opening the store
        getParentFragmentManager().popBackStack();

        // getActivity is still usable here because popBackStack only enqueues the pop; the
        // fragment is removed later.
        Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        // Opens the listing as a new document task rather than inside this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
