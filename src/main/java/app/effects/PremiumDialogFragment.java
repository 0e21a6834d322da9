/*
 * Builds an AlertDialog around the alert_go_premium layout. The host listener is captured in
 * onAttach and cleared in onDetach, so the Yes handler uses whatever host the dialog is attached
 * to when it is clicked. Never mind only dismisses the dialog.
 */
package app.effects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.cover.callback.CoverMovieListener;
import listener.FragmentInteractionListener;

import com.RK.voiceover.R;

/**
 * Asks the user to go premium. "Yes" forwards the host's premium request ("cover_movie_premium" in
 * the cover maker, else "gif_movie_premium") to the host, which must implement
 * FragmentInteractionListener.
 */
public class PremiumDialogFragment extends DialogFragment {

    private FragmentInteractionListener listener;


    /**
     * The key is picked with instanceof, so a host that also implements CoverMovieListener always
     * gets "cover_movie_premium".
     */
    private void onPremiumConfirmed(DialogInterface dialog, int which) {
        listener.showFragment(listener instanceof CoverMovieListener ? "cover_movie_premium" : "gif_movie_premium");
    }

    private static void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static PremiumDialogFragment newInstance() {
        return new PremiumDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Captures the fragment for the positive-button lambda.
        PremiumDialogFragment self = PremiumDialogFragment.this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", ((DialogInterface dialog, int which) -> self.onPremiumConfirmed(dialog, which)))
                .setNegativeButton("Never mind!", ((DialogInterface dialog, int which) -> PremiumDialogFragment.onDismissClicked(dialog, which)));

        // Inflated with no parent and set as the dialog body, between the title area and the two
        // buttons.
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.alert_go_premium, null);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast while attaching, so listener is non-null whenever a button handler can run.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener is non-null only between onAttach and onDetach.
        listener = null;

    }
}
