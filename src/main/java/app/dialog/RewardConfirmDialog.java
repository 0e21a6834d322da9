/*
 * Asks the user to confirm a reward. The reward id and message travel in the fragment arguments,
 * so they survive recreation. Yes passes the id to setGain on the host activity through
 * RecorderListener, and No only dismisses.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.callbacks.RecorderListener;

import com.RK.voiceover.R;

public class RewardConfirmDialog extends DialogFragment {
    /**
     * Holds the host context cast to RecorderListener. It is set in onAttach and cleared in
     * onDetach.
     */
    private RecorderListener listener;

    private void onConfirm(DialogInterface dialog, int whichButton) {
        // Arguments exist when the dialog is built through newInstance. Without them the Yes click
        // does nothing.
        if(getArguments()!=null) {
            int rewardId = getArguments().getInt("REWARD_ID");
            listener.setGain(rewardId);
        }
    }

    private static void onCancel(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    public static RewardConfirmDialog newInstance(int rewardId, String message) {
        RewardConfirmDialog dialog =  new RewardConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("REWARD_ID", rewardId);
        args.putString("MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", this::onConfirm)
                .setNegativeButton("No", RewardConfirmDialog::onCancel);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.reward_confirm_dialog, null);
        TextView message = (TextView) dialoglayout.findViewById(R.id.reward_message);
        if(getArguments()!=null) {
            message.setText(getArguments().getString("MESSAGE"));
        }
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement RecorderListener fails here with a RuntimeException when
        // attaching, not later on the first click.
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach so the dialog keeps no reference to the activity after
        // the activity is gone.
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
