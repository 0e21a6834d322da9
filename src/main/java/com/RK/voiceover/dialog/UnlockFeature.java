/*
 * Asks whether to unlock a feature by watching a rewarded ad, showing a caller-supplied message.
 * On Yes, it passes the stored reward id to the host activity's showRewardedAds. newInstance packs
 * the id and message into the fragment arguments, onAttach captures the host as the listener, and
 * onCreateDialog reads the arguments back to fill the message and the Yes handler.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;

public class UnlockFeature extends DialogFragment {

    /**
     * Host activity used as the callback; set in onAttach and cleared in onDetach.
     */
    private FragmentInteractionInterface mListener;

    public static UnlockFeature newInstance(int rewardId, String message){
        UnlockFeature unlockFeature = new UnlockFeature();
        Bundle bundle = new Bundle();
        bundle.putInt("REWARD_ID", rewardId);
        bundle.putString("MESSAGE", message);
        unlockFeature.setArguments(bundle);

        return unlockFeature;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentInteractionInterface makes attachment fail with a
        // RuntimeException, so the Yes handler can use mListener without a type check.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", (dialog, which) -> {

                    // Without arguments Yes only closes the dialog; a missing REWARD_ID is read as
                    // 0.
                    if (getArguments()!= null) {
                        int rewardId = getArguments().getInt("REWARD_ID");
                        mListener.showRewardedAds(rewardId);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss());

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_unlock_feature, null);

        TextView message = view.findViewById(R.id.message);

        if (getArguments()!=null){
            String messageStr = getArguments().getString("MESSAGE");
            message.setText(messageStr);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
