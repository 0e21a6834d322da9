/*
 * Reuses the tools tab with group 3 and its own layout, and adds one click handler for the movie
 * library.
 */
package main;

import com.RK.voiceover.R;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Video tab: the movie makers of feature group 3 (movie sound, GIF movie, cover movie) and a
 * button to the movie library.
 */
public class VideoLandingFragment extends ToolsLandingFragment {

    @Override
    protected int featureGroup() {
        return 3;
    }

    @Override
    protected int layout() {
        return R.layout.video_landing_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // super binds the list first, so video_landing_fragment must contain both recycler_view
        // and movie_library.
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.movie_library).setOnClickListener(v -> listener.setName("FRAGMENT_TAG_MOVIE_LIBRARY"));
    }
}
