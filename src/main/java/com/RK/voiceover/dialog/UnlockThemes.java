/*
 * Offers to unlock themes in exchange for a rewarded ad. It shows the message given to newInstance
 * and, on Yes, hands the stored reward id to the host's showRewardedAds. The id and message travel
 * in the fragment arguments and are read back in onCreateDialog, while onAttach makes the host
 * activity the listener. It reuses the unlock-feature layout and its message view.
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
import com.RK.voiceover.voInterface.HomeActivityInterface;

public class UnlockThemes extends DialogFragment {

    /**
     * Set in onAttach from a host that must implement HomeActivityInterface, and cleared in
     * onDetach.
     */
    private HomeActivityInterface mListener;

    public static UnlockThemes newInstance(int rewardId, String message) {
        UnlockThemes unlockThemes = new UnlockThemes();
        Bundle bundle = new Bundle();
        bundle.putInt("REWARD_ID", rewardId);
        bundle.putString("MESSAGE", message);
        unlockThemes.setArguments(bundle);

        return unlockThemes;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host type stops attachment with a RuntimeException.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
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

                    // With no arguments, Yes just closes the dialog; an absent REWARD_ID is read
                    // as 0.
                    if (getArguments() != null) {
                        int rewardId = getArguments().getInt("REWARD_ID");
                        mListener.showRewardedAds(rewardId);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss());

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_unlock_feature, null);

        TextView message = view.findViewById(R.id.message);

        if (getArguments() != null) {
            String messageStr = getArguments().getString("MESSAGE");
            message.setText(messageStr);
        }

        builder.setView(view);
        return builder.create();
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the id and
     * message then come back from the arguments.
     */
    public UnlockThemes() {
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
