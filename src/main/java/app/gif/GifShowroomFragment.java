/*
 * Reuses the cover maker's showroom for the GIF movie, playing GIFMovieUtils.mGIFMovie, which
 * RecorderViewModel.onShareRequested sets when an export is requested.
 */
package app.gif;

import app.cover.ShowroomFragment;

import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import java.io.File;

/**
 * The GIF maker's showroom: the cover maker's player and share row, on the last exported GIF
 * movie.
 */
public class GifShowroomFragment extends ShowroomFragment {

    @Override
    protected File getMovie() {
        return GIFMovieUtils.mGIFMovie;
    }
}
