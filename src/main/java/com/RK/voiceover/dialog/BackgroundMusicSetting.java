/*
 * Shows a dialog that collects background music settings for recording and returns them to the
 * fragment that opened it. The volume seek bar and the three-way radio group update this
 * fragment's fields as the user interacts. OK packs those fields into an Intent and calls the
 * target fragment's onActivityResult with the target request code. The caller must therefore have
 * set a target fragment before showing the dialog. Cancel only dismisses, so nothing is returned.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_Recorder;

public class BackgroundMusicSetting extends DialogFragment {
    public String TAG = "BackgroundMusicSetting";

    /**
     * OK returns these fields. The volume starts from the saved vo_Recorder value used to position
     * the seek bar; after that, the fields change only through user input below.
     */
    float mBackgroundVolume = 0.5f;
    /**
     * Each radio choice sets exactly one of these three flags to true. The starting values match
     * the Continue option when the user never touches the group.
     */
    boolean mBackgroundLoop = false;
    boolean mBackgroundStopOnCompletion = false;
    boolean mBackgroundContinueRecord = true;

    /**
     * Kept as a field so the seek bar callback can update the displayed volume number.
     */
    private TextView tvVolume;

    public static BackgroundMusicSetting newInstance(){

        return new BackgroundMusicSetting();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_background_music_setting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Button ok = view.findViewById(R.id.setting_ok);
        Button cancel = view.findViewById(R.id.setting_cancel);
        tvVolume = view.findViewById(R.id.tvBackgroundMusicVolume);
        SeekBar volumeBar = view.findViewById(R.id.backgroundMusicVolume);
        RadioGroup stopOnCompletion = view.findViewById(R.id.radioBackgroundCompetion);

        ok.setOnClickListener(mSettingListener);
        cancel.setOnClickListener(mSettingListener);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The label and value are shifted up by one. Progress 49, for example, shows
                    // "50" and gives a volume of 0.50, and progress 0 still gives 0.01 rather than
                    // silence.
                    tvVolume.setText(Integer.toString(progress + 1));
                    // Only changes made by the user are handled here, so the setProgress call
                    // below does not run this branch.
                    mBackgroundVolume = ((progress + 1) / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The saved volume (0.0–1.0) is converted to seek bar progress; for example, 0.5 rounds to
        // 50. Because this programmatic change has fromUser false, the listener leaves the label
        // and the field alone.
        volumeBar.setProgress(Math.round(vo_Recorder.BackgroundMusicProperty.mBackgroundVolume * 100.0f));
        // The field is copied directly, because the listener ignores the programmatic setProgress.
        // Without this line, OK would return 0.5 whatever volume was saved.
        mBackgroundVolume = vo_Recorder.BackgroundMusicProperty.mBackgroundVolume;
        stopOnCompletion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case sets all three flags, which keeps them mutually exclusive whichever
                // option is picked.
                switch (checkedId){
                    case R.id.radioStopOnCompletion:
                        mBackgroundStopOnCompletion = true;
                        mBackgroundContinueRecord = false;
                        mBackgroundLoop = false;
                        break;
                    case R.id.radioContinue:
                        mBackgroundStopOnCompletion = false;
                        mBackgroundLoop = false;
                        mBackgroundContinueRecord = true;
                        break;
                    case R.id.radioLoop:
                        mBackgroundStopOnCompletion = false;
                        mBackgroundContinueRecord = false;
                        mBackgroundLoop = true;
                        break;
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener mSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.setting_ok:
                    // Return the chosen settings to the target fragment
                    Intent returnIntent = new Intent();

                    // "BackgroundEnabled" is sent as true on every OK. The other extras carry the
                    // current field values.
                    returnIntent.putExtra("BackgroundEnabled", true);
                    returnIntent.putExtra("Volume", mBackgroundVolume);
                    returnIntent.putExtra("Loop", mBackgroundLoop);
                    returnIntent.putExtra("StopOnCompletion", mBackgroundStopOnCompletion);
                    returnIntent.putExtra("ContinueRecord", mBackgroundContinueRecord);
                    // The result goes straight to the target fragment's onActivityResult, not
                    // through the activity. getTargetFragment() must be non-null at this point.
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(),
                            Activity.RESULT_OK, returnIntent);
                    break;
                // Cancel and any other id fall through here. No result is sent, and the dialog is
                // simply dismissed.
                default:
                    break;
            }
            dismiss();
        }
    };


}
