/*
 * Lets the user pick hours and minutes with two NumberPickers. OK stores the total minutes
 * multiplied by 1000 under key_autostop_time and reports RESULT_OK. Reset sets AudioSessionState's
 * enabled flag, stores 0 and reports RESULT_CANCELED. Both handlers need a target fragment set
 * before showing, because requireNonNull throws otherwise.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import app.voiceover.AudioSessionState;
import app.voiceover.VoiceOverViewModel;

import com.RK.voiceover.R;

import java.util.Objects;

/**
 * Picks an autostop duration in hours and minutes, stores it under key_autostop_time and reports
 * the choice to getTargetFragment().
 */
public class AutostopTimerDialog extends DialogFragment {

    /**
     * These are assigned in onCreateDialog. onSaveClicked does nothing while either one is null.
     */
    private NumberPicker hourPicker, minutePicker;
    private VoiceOverViewModel viewModel;
    private int selectedMinutes = 0;

    public static AutostopTimerDialog newInstance() {
        return new AutostopTimerDialog();
    }

    private void onSaveClicked(DialogInterface dialog, int whichButton) {
        if (hourPicker != null && minutePicker != null) {
            // For example, 2 hours and 5 minutes give 125, stored as 125000. The largest pick, 29
            // hours and 59 minutes, gives 1799 and stores 1799000, which fits in an int.
            selectedMinutes = hourPicker.getValue() * 60 + minutePicker.getValue();
            requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                    .edit().putInt("key_autostop_time", selectedMinutes * 1000).apply();
            Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
        }
    }

    private void onResetClicked(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Reset sets the shared enabled flag to true and clears the stored time to 0 before
        // telling the target fragment.
        AudioSessionState.getInstance().enabled = true;
        requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .edit().putInt("key_autostop_time", 0).apply();
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, requireActivity().getIntent());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", this::onSaveClicked)
                .setNegativeButton("Reset", this::onResetClicked);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.autostop_timer_dialog, null);
        hourPicker = (NumberPicker) dialoglayout.findViewById(R.id.hour_picker);
        minutePicker = (NumberPicker) dialoglayout.findViewById(R.id.minute_picker);
        // Only maximum values are set here: 29 for hours and 59 for minutes.
        hourPicker.setMaxValue(29);
        minutePicker.setMaxValue(59);

        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes this ViewModel to the dialog fragment, not to the
        // activity, so it is a separate instance from one the host activity obtains.
        viewModel = (VoiceOverViewModel) ViewModelProviders.of(this).get(VoiceOverViewModel.class);
    }
}
