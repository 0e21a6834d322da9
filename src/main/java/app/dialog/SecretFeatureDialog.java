/*
 * Shows the secret feature notice with a checkbox tied to the secretFeature flag in PREFERENCE and
 * an OK button. OK removes the same EffectsFragment.recommendationRunnable from
 * EffectsFragment.mainHandler that RecommendationDialog removes, then dismisses. The checkbox is
 * the only place this dialog stores anything.
 */
package app.dialog;

import app.voiceover.EffectsFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class SecretFeatureDialog extends DialogFragment
{
    public static SecretFeatureDialog newInstance() {
        return new SecretFeatureDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removing a runnable that is not queued has no effect, so OK behaves the
                        // same when nothing is pending.
                        EffectsFragment.mainHandler.removeCallbacks(EffectsFragment.recommendationRunnable);
                        dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.secret_feature_dialog, null);
        final CheckBox skipCheck = (CheckBox) dialoglayout.findViewById(R.id.skipCheck);
        // Each toggle writes at once through apply(), which saves to disk asynchronously. If the
        // box is never touched, secretFeature stays as it was.
        skipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                            .edit().putBoolean("secretFeature", true).apply();
                } else {
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                            .edit().putBoolean("secretFeature", false).apply();
                }
            }
        });
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }

    /**
     * This lifecycle override and the two below only call through to DialogFragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
