/*
 * Offers the subscription screen. "Yes" places the subscription fragment into the content frame
 * and adds a back-stack entry, while "Never mind!" only dismisses.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;
import com.RK.voiceover.membership.SubscriptionFragment;

public class GoPremium extends DialogFragment {
    public static GoPremium newInstance() {
        return new GoPremium();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", (dialog, which) -> {
                    FragmentTransaction tx = requireActivity().getSupportFragmentManager().beginTransaction();
                    // A fragment already registered under the tag SET_FRG is reused. Otherwise a
                    // new SubscriptionFragment is created. Both branches replace flContent under
                    // the same tag and add a back-stack entry.
                    Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("SET_FRG");
                    if (prev == null) {
                        tx.replace(R.id.flContent, new SubscriptionFragment(), "SET_FRG");
                        tx.addToBackStack("SET_FRG");
                        // commitAllowingStateLoss does not throw when the activity state has
                        // already been saved. In that case the transaction may be lost if the
                        // activity is restored.
                        tx.commitAllowingStateLoss();
                    }
                    else {
                        tx.replace(R.id.flContent, prev, "SET_FRG");
                        tx.addToBackStack("SET_FRG");
                        tx.commitAllowingStateLoss();
                    }
                })
                .setNegativeButton("Never mind!", (dialog, which) -> dialog.dismiss());

        View layoutView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_go_premium, null);
        TextView message = layoutView.findViewById(R.id.message);
        builder.setView(layoutView);
        return builder.create();
    }
}
