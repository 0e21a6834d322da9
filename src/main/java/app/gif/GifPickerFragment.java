/*
 * Opens GiphyActivity for a result. Once a GIF URL comes back, it resets the GIF maker's session
 * step to 0, stores the URL in the activity-scoped RecorderViewModel.recordingLiveData and asks
 * the host to show the recording step. The host must implement FragmentInteractionListener. The
 * host is captured in onAttach and cleared in onDetach, and it also handles the close button.
 */
package app.gif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.GiphyActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import app.recorder.RecorderViewModel;
import listener.FragmentInteractionListener;

/**
 * First step of the GIF movie: the GIF is chosen in GiphyActivity (trending or searched GIFs),
 * and its URL goes to the recording step, which shows it and caches it for the encoder.
 */
public class GifPickerFragment extends Fragment {

    /**
     * Request code of GiphyActivity, which returns the chosen GIF's URL as the "GIFUrl" extra.
     */
    private static final int REQUEST_GIF = 5;
    /**
     * Set in onAttach and null after onDetach, so the click and result handlers rely on running
     * while the fragment is attached.
     */
    private FragmentInteractionListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif_picker, container, false);
        view.findViewById(R.id.search_gif_button).setOnClickListener(v ->
                startActivityForResult(new Intent(getContext(), GiphyActivity.class), REQUEST_GIF));
        view.findViewById(R.id.gif_picker_close).setOnClickListener(v -> listener.exit());
        return view;
    }

    /**
     * A chosen GIF starts a new session at step 0 and opens the recording step on it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a missing intent are all ignored, leaving the
        // session as it was.
        if (requestCode != REQUEST_GIF || resultCode != Activity.RESULT_OK || data == null) return;
        String url = data.getStringExtra("GIFUrl");
        if (url == null) return;
        // The step is reset before the URL is published, so observers of recordingLiveData, which
        // setValue calls at once, already see step 0.
        GIFMovieUtils.setGIFMovieSessionState(0);
        new ViewModelProvider(requireActivity()).get(RecorderViewModel.class).recordingLiveData.setValue(url);
        listener.showFragment("gif_movie_recording");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later at a click.
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context + " must implement FragmentInteractionListener");
        }
        listener = (FragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
