/*
 * Confirmation dialog that offers the premium upgrade. Yes asks the host, through
 * CoverMovieListener, to show the fragment tagged FRG_TAG_PREMIUM, and Never mind only dismisses.
 * The listener is bound in onAttach and cleared in onDetach, so the Yes handler relies on the
 * dialog still being attached.
 */
package com.RK.voiceover.coverMovie.filterDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import app.cover.callback.CoverMovieListener;

public class CoverMoviePremium extends DialogFragment {

    private CoverMovieListener mListener;

    public static CoverMoviePremium newInstance() {
        CoverMoviePremium fragment = new CoverMoviePremium();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("Yes", (dialogInterface, i) ->
                        {
                            mListener.showFragment("FRG_TAG_PREMIUM");
                        }).setNegativeButton("Never mind!", (dialogInterface, i) ->
                        {
                            dialogInterface.dismiss();
                        });

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // The custom layout is inflated without a parent and becomes the dialog's content view.
        alertDialogBuilder.setView(inflater.inflate(R.layout.dialog_go_premium, null));

        return alertDialogBuilder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CoverMovieListener fails right away with a
        // RuntimeException, not later when Yes is pressed.
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog keeps no reference to the activity it was detached from.
        mListener = null;
    }

}
