/*
 * Asks whether to open the subscription screen. Yes puts the fragment tagged "SET_FRG" into the
 * nav_host_fragment_activity_main container and records the change on the back stack. "Never
 * mind!" only dismisses.
 */
package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.membership.SubscriptionFragment;

public class OpenSettingsDialog extends DialogFragment {

    private void onYesClicked(DialogInterface dialog, int i) {
        FragmentTransaction transc;
        transc = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment f;
        // Reuses a fragment already registered under "SET_FRG" instead of creating a second
        // SubscriptionFragment, and makes a new one only when none is found.
        f = requireActivity().getSupportFragmentManager().findFragmentByTag("SET_FRG");
        if(f==null) {
            transc.replace(R.id.nav_host_fragment_activity_main, new SubscriptionFragment(),"SET_FRG");
            // The back stack entry lets Back return to the screen that was replaced.
            transc.addToBackStack("SET_FRG");
            // commitAllowingStateLoss commits even after the activity has saved its state. The
            // cost is that this change may not be restored if the activity is recreated.
            transc.commitAllowingStateLoss();
        }else{
            transc.replace(R.id.nav_host_fragment_activity_main, f,"SET_FRG");
            transc.addToBackStack("SET_FRG");
            transc.commitAllowingStateLoss();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }


    public static OpenSettingsDialog newInstance() {
        return new OpenSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", (dialog, which) -> onYesClicked(dialog, which))
                .setNegativeButton("Never mind!", (dialog, which) -> dismissDialog(dialog, which));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.open_settingsmenu_layout, null);

        TextView message = v.findViewById(R.id.settings_info_box);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);
        return builder.create();
    }


}
