/*
 * Drives five voice effect values from two views: the sliders and their labels come from
 * panelView, and the eight preset buttons and four indicator bars come from rootView. A shared
 * slider listener reacts only to touch, mapping progress p to the value (p + 1) / 10 and the label
 * p + 1. A preset click clears every button's selection and text size, selects and enlarges the
 * clicked one, and applyPreset writes all five values and syncs labels, sliders and indicators.
 * Every view lookup in the constructor is used without a null check, so both views must contain
 * all the ids.
 */
package app.voiceover;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RK.voiceover.R;

import java.util.Locale;

/**
 * Binds five effect sliders, eight preset buttons and four read-only indicator bars. Every change
 * is written straight into the static PreviewState fields, so the panel keeps no values of its
 * own.
 */
public class VoiceEffectsPanel {

    private SeekBar gainSlider;
    private SeekBar bassSlider;
    private SeekBar trebleSlider;
    private SeekBar midSlider;
    private SeekBar reverbSlider;

    /**
     * Disabled in the constructor, so they only display preset values; slider touches do not move
     * them.
     */
    private SeekBar indicatorSeekBarA;
    private SeekBar indicatorSeekBarB;
    private SeekBar indicatorSeekBarC;
    private SeekBar indicatorSeekBarD;

    private TextView gainLabel;
    private TextView bassLabel;
    private TextView trebleLabel;
    private TextView midLabel;
    private TextView reverbLabel;

    private Button presetOneButton;
    private Button presetTwoButton;
    private Button presetThreeButton;
    private Button presetFourButton;
    private Button presetFiveButton;
    private Button presetSixButton;
    private Button presetSevenButton;
    private Button presetEightButton;

    /**
     * rootView holds the preset buttons and indicators; panelView holds the sliders and labels.
     */
    private View rootView;
    private View panelView;

    public VoiceEffectsPanel(View rootView, View panelView) {
        this.rootView = rootView;
        this.panelView = panelView;
        gainSlider = panelView.findViewById(R.id.industrialaerator);
        bassSlider = panelView.findViewById(R.id.industrialaerator3);
        trebleSlider = panelView.findViewById(R.id.industrialaerator1);
        midSlider = panelView.findViewById(R.id.industrialaerator2);
        reverbSlider= panelView.findViewById(R.id.industrialaerator4);

        gainLabel = panelView.findViewById(R.id.homenameid1);
        bassLabel = panelView.findViewById(R.id.homenameid3);
        trebleLabel = panelView.findViewById(R.id.homenameid4);
        midLabel = panelView.findViewById(R.id.homenameid2);
        reverbLabel = panelView.findViewById(R.id.homenameid5);

        presetSevenButton = rootView.findViewById(R.id.t_male);
        presetEightButton = rootView.findViewById(R.id.t_id);
        presetOneButton = rootView.findViewById(R.id.none_preet);
        presetSixButton = rootView.findViewById(R.id.t_female);
        presetFiveButton = rootView.findViewById(R.id.ventricularassiststudio);
        presetFourButton = rootView.findViewById(R.id.artistprofilestudio);
        presetThreeButton = rootView.findViewById(R.id.deerassiststudio);
        presetTwoButton = rootView.findViewById(R.id.animalpreetstudio);

        // Bar C is bound to seekBar4 and bar D to seekBar3, so the letters do not follow the id
        // numbers.
        indicatorSeekBarA = (SeekBar) rootView.findViewById(R.id.seekBar1);
        indicatorSeekBarB = (SeekBar) rootView.findViewById(R.id.seekBar2);
        indicatorSeekBarC = (SeekBar) rootView.findViewById(R.id.seekBar4);
        indicatorSeekBarD = (SeekBar) rootView.findViewById(R.id.seekBar3);

        indicatorSeekBarA.setEnabled(false);
        indicatorSeekBarB.setEnabled(false);
        indicatorSeekBarC.setEnabled(false);
        indicatorSeekBarD.setEnabled(false);

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean touchInitiated) {
                // Programmatic setProgress calls from applyPreset arrive with touchInitiated
                // false, so they neither rewrite PreviewState nor relabel.
                if (touchInitiated) {
                    // Progress 0 gives 0.1 and label 1; progress 4 gives 0.5 and label 5.
                    float val = ((float)(value + 1))/ 10;
                    // The slider field names differ from the values they write: gain sets
                    // attackRate, bass releaseRate, treble highThreshold, mid maxGain and reverb
                    // decayFactor.
                    switch (seekBar.getId()) {
                        case R.id.industrialaerator:
                            PreviewState.attackRate = val;
                            gainLabel.setText(String.format(Locale.US, "%d", value + 1));
                            break;

                        case R.id.industrialaerator3:
                            PreviewState.releaseRate = val;
                            bassLabel.setText(String.format(Locale.US, "%d", value + 1));
                            break;

                        case R.id.industrialaerator1:
                            PreviewState.highThreshold = val;
                            trebleLabel.setText(String.format(Locale.US, "%d", value + 1));
                            break;

                        case R.id.industrialaerator2:
                            PreviewState.maxGain = val;
                            midLabel.setText(String.format(Locale.US, "%d", value + 1));
                            break;

                        case R.id.industrialaerator4:
                            PreviewState.decayFactor = val;
                            reverbLabel.setText(String.format(Locale.US, "%d", value + 1));
                            break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        gainSlider.setOnSeekBarChangeListener(seekBarListener);
        bassSlider.setOnSeekBarChangeListener(seekBarListener);
        trebleSlider.setOnSeekBarChangeListener(seekBarListener);
        midSlider.setOnSeekBarChangeListener(seekBarListener);
        reverbSlider.setOnSeekBarChangeListener(seekBarListener);

        // One lambda serves all eight buttons; onPresetClick tells them apart by id.
        View.OnClickListener clickListener = v -> onPresetClick(v);

        presetSevenButton.setOnClickListener(clickListener);
        presetEightButton.setOnClickListener(clickListener);
        presetSixButton.setOnClickListener(clickListener);
        presetOneButton.setOnClickListener(clickListener);
        presetFiveButton.setOnClickListener(clickListener);
        presetFourButton.setOnClickListener(clickListener);
        presetThreeButton.setOnClickListener(clickListener);
        presetTwoButton.setOnClickListener(clickListener);
    }

    /**
     * Clears all buttons first so exactly one preset is shown selected at 17 dip. The five
     * arguments per case are attackRate, releaseRate, highThreshold, maxGain and decayFactor in
     * that order.
     */
    private void onPresetClick(View v) {
        resetPresetButtons();
        switch (v.getId()) {
            case R.id.none_preet :
                presetOneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                applyPreset(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                break;

            case R.id.animalpreetstudio:
                presetTwoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                // All values 1 give labels of 10, slider progress 9 and indicator progress 10.
                applyPreset(1, 1, 1, 1, 1);
                break;

            case R.id.deerassiststudio :
                presetThreeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                applyPreset(0.9f, 0.6f, 1.0f, 0.7f, 0.1f);
                break;

            case R.id.artistprofilestudio:
                presetFourButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                applyPreset(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);
                break;

            case R.id.ventricularassiststudio:
                presetFiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                applyPreset(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                break;

            case R.id.t_female:
                presetSixButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                applyPreset(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                break;

            case R.id.t_male:
                v.setSelected(true);
                presetSevenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                applyPreset(0.2f, 0.1f, 0.8f, 1f, 0.9f);
                break;

            case R.id.t_id:
                presetEightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                v.setSelected(true);
                // maxGain 0 gives label 0 and asks for mid slider progress -1, which ProgressBar
                // clamps to its lower bound.
                applyPreset(0.5f, 0.1f, 0.5f, 0, 0.7f);
                break;
        }
    }

    /**
     * Returns every button to unselected at 14 dip, the size the clicked button is raised from.
     */
    private void resetPresetButtons() {
        presetSixButton.setSelected(false);
        presetSixButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetOneButton.setSelected(false);
        presetOneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetSevenButton.setSelected(false);
        presetSevenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetEightButton.setSelected(false);
        presetEightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetFiveButton.setSelected(false);
        presetFiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetFourButton.setSelected(false);
        presetFourButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetTwoButton.setSelected(false);
        presetTwoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        presetThreeButton.setSelected(false);
        presetThreeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * Sets all five PreviewState fields at once, then updates each label and slider to match.
     */
    private void applyPreset(float attackRate, float releaseRate, float highThreshold, float maxGain, float decayFactor) {
        PreviewState.attackRate = attackRate;
        PreviewState.releaseRate = releaseRate;
        PreviewState.highThreshold = highThreshold;
        PreviewState.maxGain = maxGain;
        PreviewState.decayFactor = decayFactor;

        // Each displayed value is the setting times 10, truncated toward zero. For example, 0.85
        // gives 8.5, which is shown as 8; the sliders are set one lower, since progress p means p + 1.
        gainLabel.setText(String.format(Locale.US, "%d", (int)(attackRate * 100 / 10)));
        gainSlider.setProgress((int)(attackRate * 100 / 10) - 1);

        bassLabel.setText(String.format(Locale.US, "%d", (int)(releaseRate * 100 / 10)));
        trebleLabel.setText(String.format(Locale.US, "%d", (int)(highThreshold * 100 / 10)));
        midLabel.setText(String.format(Locale.US, "%d", (int)(maxGain * 100 / 10)));
        reverbLabel.setText(String.format(Locale.US, "%d", (int)(decayFactor * 100 / 10)));

        bassSlider.setProgress((int)(releaseRate * 100 / 10) - 1);
        trebleSlider.setProgress((int)(highThreshold * 100 / 10) - 1);
        midSlider.setProgress((int)(maxGain * 100 / 10) - 1);
        reverbSlider.setProgress((int)(decayFactor * 100 / 10) - 1);

        // Indicators take the unshifted value, without the minus one the sliders use; decayFactor
        // has no indicator.
        indicatorSeekBarA.setProgress((int)(attackRate * 100 / 10));
        indicatorSeekBarC.setProgress((int)(highThreshold * 100 / 10));
        indicatorSeekBarD.setProgress((int)(maxGain * 100 / 10));
        indicatorSeekBarB.setProgress((int)(releaseRate * 100 / 10));
    }
}
