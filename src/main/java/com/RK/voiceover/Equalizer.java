/*
 * Connects an equalizer screen to the shared FilterSettings.mEqualizerBands array. The screen has
 * six preset buttons and five vertical seek bars, each bar with its own label. A bar position maps
 * to decibels by subtracting 42, so position 42 means 0 dB; presets go the other way by adding 42.
 * Dragging a bar writes that one band and its label. Clicking a preset first resets all six
 * buttons, then highlights the tapped one and pushes the preset's five values into the labels, the
 * bars and the shared array. The constructor looks up every view and attaches the listeners
 * straight away, so both passed views must contain all the ids it uses.
 */
package com.RK.voiceover;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RK.voiceover.widget.VerticalSeekBar;

import java.util.Locale;

public class Equalizer {



    public static String TAG = "Equalizer";

    /**
     * Each preset gives five dB values, where index i belongs to bar i+1; for example, BASSBOOST
     * lifts band 2 by 12 dB.
     */
    static int BASSBOOST [] = {6,12,6,0,0};
    static int TREBLEBOOST [] = {0,0,6,12,6};
    static int BASSCUT [] = {-6,-12,-6,0,0};
    static int TREBLECUT [] = {0,0,-10,-12,-5};
    static int FLAT [] = {0,0,0,0,0};
    static int EXTRA [] = {15,8,0,-5,-10};

    /**
     * Preset buttons. The selected one is shown selected at 17dip text, and the rest are
     * unselected at 14dip.
     */
    private Button btnEQBassBoost;
    private Button btnEQBass;
    private Button btnEQTrebleBoost;
    private Button btnEQTreble ;
    private Button btnEQFlat;
    private Button btnEQExtra;

    /**
     * One bar per band; bar n drives mEqualizerBands[n-1].
     */
    private VerticalSeekBar mEQBar1;
    private VerticalSeekBar mEQBar2;
    private VerticalSeekBar mEQBar3;
    private VerticalSeekBar mEQBar4;
    private VerticalSeekBar mEQBar5;


    /**
     * Labels showing each band's current value.
     */
    private TextView tvEQBar1;
    private TextView tvEQBar2;
    private TextView tvEQBar3;
    private TextView tvEQBar4;
    private TextView tvEQBar5;

    /**
     * presetview must hold the six buttons, and eqbandsview must hold the five bars and five
     * labels.
     */
    public Equalizer(View presetview, View eqbandsview ) {

        btnEQBass = ( Button ) presetview.findViewById( R.id.eqBass );
        btnEQBassBoost = ( Button ) presetview.findViewById( R.id.eqBassBoost );
        btnEQTreble = ( Button ) presetview.findViewById( R.id.eqTreble );
        btnEQTrebleBoost = ( Button ) presetview.findViewById( R.id.eqTrebleBoost );
        btnEQFlat = ( Button ) presetview.findViewById( R.id.eqFlat );
        btnEQExtra = ( Button ) presetview.findViewById( R.id.eqExtra );


        mEQBar1 = (VerticalSeekBar)eqbandsview.findViewById(R.id.EQBar1);
        mEQBar2 = ( VerticalSeekBar)eqbandsview.findViewById(R.id.EQBar2) ;
        mEQBar3 = ( VerticalSeekBar)eqbandsview.findViewById(R.id.EQBar3) ;
        mEQBar4 = (VerticalSeekBar)eqbandsview.findViewById(R.id.EQBar4) ;
        mEQBar5 = (VerticalSeekBar)eqbandsview.findViewById(R.id.EQBar5) ;

        tvEQBar1 = ( TextView )eqbandsview.findViewById(R.id.tvEQSeletion1);
        tvEQBar2 = ( TextView )eqbandsview.findViewById(R.id.tvEQSeletion2);
        tvEQBar3 = ( TextView )eqbandsview.findViewById(R.id.tvEQSeletion3);
        tvEQBar4 = ( TextView )eqbandsview.findViewById(R.id.tvEQSeletion4);
        tvEQBar5 = ( TextView )eqbandsview.findViewById(R.id.tvEQSeletion5);


        // A single listener serves all five bars and picks the band to update from the id of the
        // bar that moved.
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only changes flagged as coming from the user are handled, so moves reported with
                // fromUser false leave the array and labels alone.
                if(fromUser) {

                    // Positions above 80 become 79, while 80 itself passes unchanged, so a stored
                    // band ranges from -42 dB (position 0) to 38 dB (position 80).
                    if(progress>80)
                        progress =  79;

                    if(progress<0)
                        progress =  0;

                    switch (seekBar.getId()) {


                        // For example, position 50 stores 50 - 42 = 8 and the label reads "8 dB".
                        case R.id.EQBar1:
                            FilterSettings.mEqualizerBands[0] = progress - 42;
                            tvEQBar1.setText(String.format(Locale.US,"%d dB", FilterSettings.mEqualizerBands[0]));
                            break;
                        case R.id.EQBar2:
                            FilterSettings.mEqualizerBands[1] = progress - 42;
                            tvEQBar2.setText(String.format(Locale.US,"%d dB", FilterSettings.mEqualizerBands[1]));
                            break;
                        case R.id.EQBar3:
                            FilterSettings.mEqualizerBands[2] = progress - 42;
                            tvEQBar3.setText(String.format(Locale.US,"%d dB", FilterSettings.mEqualizerBands[2]));
                            break;
                        case R.id.EQBar4:
                            FilterSettings.mEqualizerBands[3] = progress - 42;
                            tvEQBar4.setText(String.format(Locale.US,"%d dB", FilterSettings.mEqualizerBands[3]));
                            break;
                        case R.id.EQBar5:
                            FilterSettings.mEqualizerBands[4] = progress - 42;
                            tvEQBar5.setText(String.format(Locale.US,"%d dB", FilterSettings.mEqualizerBands[4]));
                            break;

                    }
                }
            }
        };

        mEQBar1.setOnSeekBarChangeListener( seekBarChangeListener );
        mEQBar2.setOnSeekBarChangeListener( seekBarChangeListener );
        mEQBar3.setOnSeekBarChangeListener( seekBarChangeListener );
        mEQBar4.setOnSeekBarChangeListener( seekBarChangeListener );
        mEQBar5.setOnSeekBarChangeListener( seekBarChangeListener );

        // setPresetSelection must run before the tapped button is highlighted, because it clears
        // the selection and resets the text size of all six buttons, including the tapped one.
        View.OnClickListener btnPresetonClickListener = v -> {
            setPresetSelection();
            switch (v.getId()) {

                case R.id.eqBass:
                    btnEQBass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    v.setSelected(true);
                    // copyPreset writes the array, and updateEqualizerBands then writes the same
                    // five values again while also moving the bars and labels.
                    copyPreset(Equalizer.BASSCUT);
                    updateEqualizerBands(Equalizer.BASSCUT);
                    break;

                case R.id.eqBassBoost:
                    v.setSelected(true);
                    btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    copyPreset(Equalizer.BASSBOOST);
                    updateEqualizerBands(Equalizer.BASSBOOST);
                    break;

                case R.id.eqTreble:
                    btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    v.setSelected(true);
                    copyPreset(Equalizer.TREBLECUT);
                    updateEqualizerBands(Equalizer.TREBLECUT);
                    break;

                case R.id.eqTrebleBoost:
                    btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    v.setSelected(true);
                    copyPreset(Equalizer.TREBLEBOOST);
                    updateEqualizerBands(Equalizer.TREBLEBOOST);
                    break;
                case R.id.eqFlat:
                    btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    v.setSelected(true);
                    copyPreset(Equalizer.FLAT);
                    updateEqualizerBands(Equalizer.FLAT);
                    break;

                case R.id.eqExtra:
                    btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 );
                    v.setSelected(true);
                    copyPreset(Equalizer.EXTRA);
                    updateEqualizerBands(Equalizer.EXTRA);
                    break;
            }
        } ;



        // All six buttons share one listener, which branches on the clicked view's id.
        btnEQBassBoost.setOnClickListener(btnPresetonClickListener);
        btnEQBass.setOnClickListener(btnPresetonClickListener);
        btnEQTrebleBoost.setOnClickListener(btnPresetonClickListener);
        btnEQTreble.setOnClickListener(btnPresetonClickListener);
        btnEQFlat.setOnClickListener(btnPresetonClickListener);
        btnEQExtra.setOnClickListener(btnPresetonClickListener);

    }



    /**
     * Reads exactly five entries from eqBand, so a shorter array throws
     * ArrayIndexOutOfBoundsException. Unlike labels set by dragging, these labels show the bare
     * number with no " dB" suffix.
     */
    private void updateEqualizerBands(int [] eqBand)
    {
        tvEQBar1.setText(String.format(Locale.US,  "%d", eqBand[0]));
        tvEQBar2.setText(String.format(Locale.US,  "%d", eqBand[1]));
        tvEQBar3.setText(String.format(Locale.US,  "%d", eqBand[2]));
        tvEQBar4.setText(String.format(Locale.US,  "%d", eqBand[3]));
        tvEQBar5.setText(String.format(Locale.US,  "%d", eqBand[4]));

        // Turns decibels back into bar positions; for example, BASSCUT's -12 puts bar 2 at 30, and
        // EXTRA's 15 puts bar 1 at 57.
        mEQBar1.setProgress(eqBand[0]+42);
        mEQBar2.setProgress(eqBand[1]+42);
        mEQBar3.setProgress(eqBand[2]+42);
        mEQBar4.setProgress(eqBand[3]+42);
        mEQBar5.setProgress(eqBand[4]+42);

        // Copies the values one by one, so mEqualizerBands stays a separate array from the preset
        // constant.
        FilterSettings.mEqualizerBands[0]= eqBand[0];
        FilterSettings.mEqualizerBands[1]= eqBand[1];
        FilterSettings.mEqualizerBands[2]= eqBand[2];
        FilterSettings.mEqualizerBands[3]= eqBand[3];
        FilterSettings.mEqualizerBands[4]= eqBand[4];


    }

    /**
     * The copy goes element by element rather than sharing the array, so later bar drags change
     * mEqualizerBands without altering the static preset arrays.
     */
    private void copyPreset(int [] EQ_Band){

        FilterSettings.mEqualizerBands[0]= EQ_Band[0];
        FilterSettings.mEqualizerBands[1]= EQ_Band[1];
        FilterSettings.mEqualizerBands[2]= EQ_Band[2];
        FilterSettings.mEqualizerBands[3]= EQ_Band[3];
        FilterSettings.mEqualizerBands[4]= EQ_Band[4];


    }

    /**
     * Returns all six buttons to unselected at 14dip, so that at most one preset looks active
     * after a click.
     */
    private void setPresetSelection( ) {

        btnEQBass.setSelected(false);
        btnEQBass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );
        btnEQBassBoost.setSelected(false);
        btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );
        btnEQTreble.setSelected(false);
        btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );
        btnEQTrebleBoost.setSelected(false);
        btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );
        btnEQFlat.setSelected(false);
        btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );
        btnEQExtra.setSelected(false);
        btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 );


    }
}
