/*
 * Builds the settings screen. Two switches write the "Countdown" and "ScreenOn" flags to the
 * "PREFERENCE" shared preferences as they are toggled, and six radio buttons pick a colour theme.
 * Other rows clear cached files, open the system audio-effects panel or ask the host to switch
 * screens. The host activity must implement ProgressListener; onAttach stores it, and the close
 * and legal actions call its setName with a screen tag. onCreateView binds views into fields and
 * wires their listeners, and onResume then uses those fields to restore the saved theme and
 * recompute the cache size each time the screen returns.
 */
package app.voiceover;

import com.RK.voiceover.R;
import app.dialog.AcknowledgeDialog;
import app.dialog.InfoDialog;
import app.dialog.VoiceOverNotificationDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Locale;

import app.format.AppUtils;

import app.callbacks.ProgressListener;

import app.recorder3.RecorderFragment;

public class SettingsFragment extends Fragment {
    private ProgressListener activityListener;
    Dialog dialog;
    /**
     * Theme buttons bound in onCreateView; clearThemeSelection unchecks all six before a caller
     * checks the current one.
     */
    private RadioButton defaultThemeButton,theme1Button,theme2Button,theme3Button,theme4Button,theme5Button;
    private TextView cacheSizeText;
    private LinearLayout settingsLayout;
    private String logTag="VO_SETTING";
    /**
     * Panel holding the theme buttons; tapping the theme row shows it, and themeClickListener
     * hides it again after every pick.
     */
    private LinearLayout themePanel;
    private TextView themeLabel;
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Base64.DEFAULT accepts line breaks in the input. The String is built from the decoded bytes
     * with the platform default charset, and malformed input makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String base64Decode(String input) {
        byte[] decodeValue = Base64.decode(input, Base64.DEFAULT);
        return new String(decodeValue);

    }

    /**
     * Counterpart of base64Decode that takes the string's bytes in the default charset; with
     * Base64.DEFAULT the output is wrapped at 76 characters and ends with a line break.
     */
    public static String base64Encode(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    /**
     * Chooses the largest unit not above the size: factor is the whole part of the logarithm to
     * base 1000 or 1024, the size is divided by base to that power, and factor picks the unit
     * letter. Binary example: 1536 gives factor (int) 1.06 = 1 and 1536 / 1024 = 1.5, so "1.50
     * KB". SI example: 2,500,000 gives factor 2, so "2.50 MB".
     */
    private static String formatFileSize(long file, boolean isSI) {
        int base = isSI ? 1000 : 1024;
        // Anything below one unit is printed as whole bytes, for example "512 B".
        if (file < base) return file + " B";
        double temp = file;
        double baseD = base;
        int factor = (int) (Math.log(temp) / Math.log(baseD));
        // factor is at least 1 past the early return, so factor - 1 indexes the unit string from
        // its first letter; only SI mode uses a lower-case k.
        return String.format(Locale.US, "%.2f %sB",
                temp / Math.pow(baseD, factor),
                (isSI ? "kMGTPE" : "KMGTPE").charAt(factor - 1) + "");
    }

    /**
     * Get overall cache size of the internal and external cache directories
     * @return size of cache in Bytes
     */
    private long getCacheSize() {
        // getDirSize returns 0 for a null directory, so an unavailable external cache adds nothing
        // to the total.
        long internalSize=getDirSize(requireActivity().getCacheDir());
        long externalSize=getDirSize(requireActivity().getExternalCacheDir());
        return internalSize+externalSize;
    }

    /**
     * Tells the user that the theme needs a premium account. It does nothing when the fragment has
     * no activity, because the dialog needs the activity's fragment manager.
     */
    private void showPremiumDialog(){
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity ==null)
            return;
        InfoDialog.newInstance("Premium user can apply this theme").
                show(fragmentActivity.getSupportFragmentManager(), "Premium Theme");
        return;
    }

    /**
     * Only reveals the picker; the theme buttons' listener hides it again.
     */
    private void onThemeClick(View view){
        themePanel.setVisibility(View.VISIBLE);

    }

    /**
     * True while the premium themes are unlocked for a free user: for 24 hours from the time stored
     * under "theme_lock" (the time of the unlock).
     */
    public static boolean isThemeLocked(Context context) {
        // A null context gives true, which lets the premium check in themeClickListener pass.
        if(context == null)
            return true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the 24-hour window lies long in the past and the method
        // returns false.
        long themeLockTime = sharedPreferences.getLong("theme_lock",0);
        // 86,400,000 ms is 24 × 60 × 60 × 1000. Example: with T stored, a check at T plus 23 hours
        // returns true and one at T plus 25 hours returns false.
        if(System.currentTimeMillis() <= themeLockTime + 86400000L){
            return true;
        }
        return false;
    }

    private void clearThemeSelection(){
        defaultThemeButton.setChecked(false);
        theme1Button.setChecked(false);
        theme2Button.setChecked(false);
        theme3Button.setChecked(false);
        theme4Button.setChecked(false);
        theme5Button.setChecked(false);

    }
    /**
     * Writes the combined size in binary units followed by the size_used string, for example "1.50
     * KB" for 1536 bytes. It shows "0 B used" when both caches are empty or missing.
     */
    private void updateCacheSizeText(){
        long cacheSize = getCacheSize();
        if (cacheSize != 0){
            String cache = formatFileSize(cacheSize, false);
            cache = String.format(Locale.US, "%s" + getString(R.string.size_used), cache);
            cacheSizeText.setText(cache);
        }
        else {
            cacheSizeText.setText("0 B used");
        }
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    /**
     * Deletes both cache directories together with their contents, then removes the seven category
     * directories. Context.getDir creates each of those if it is absent, and File.delete removes
     * it only when it is empty, so a category directory that holds files stays. Any exception is
     * logged under logTag, and the steps after it are skipped.
     */
    public void clearCache(){
        try{
            File dir1 = requireActivity().getCacheDir();
            if(dir1!= null && dir1.isDirectory())
                deleteRecursive(dir1);
            File dir2 = requireActivity().getExternalCacheDir();
            if(dir2!= null && dir2.isDirectory())
                deleteRecursive(dir2);

            // remove the per-category app directories
            String[] categories = new String[]{"celebration","inspiring","nature","other","rock","romantic","sadness"};
            for(String c:categories) {
                File f =  requireActivity().getDir(c, Context.MODE_PRIVATE);
                f.delete();
            }

        }
        catch(Exception e){
            Log.e(logTag,"Clear Cache "+e);
        }
    }
    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It returns false at
     * the first child that cannot be removed and leaves the remaining children in place. The
     * directory passed in is deleted as well, not just emptied.
     */
    public  boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory!=null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list() )
                if(!deleteRecursive(new File(fileOrDirectory, child)))
                    return  false;
        return fileOrDirectory.delete();
    }

    /**
     * Adds up the lengths of regular files and recurses into subdirectories. A null directory, or
     * one whose listing fails and makes listFiles return null, counts as 0.
     */
    public  long getDirSize(File dir) {

        long size = 0;

        File[] files = dir != null ? dir.listFiles() : null;

        if (files == null)
            return size;

        for (File file : files) {

            if (file != null && file.isDirectory()) {

                size += getDirSize(file);

            } else if (file != null && file.isFile()) {

                size += file.length();

            }

        }

        return size;

    }
    /**
     * Shared by the clear-cache, close and sound-settings rows; onOptionClicked tells them apart
     * by view id.
     */
    private View.OnClickListener mainClickListener = view -> onOptionClicked(view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement ProgressListener fails here at attach time, because the
        // close and legal taps need its setName.
        if (context instanceof ProgressListener) {
            activityListener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context + " must implement LauncherActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Switch countDownSwitch;
        Switch disableScreenSwitch;
        FloatingActionButton fab;
        TextView versionInfo;
        View legalLayout;
        disableScreenSwitch = view.findViewById(R.id.disable_screen_switch);
        countDownSwitch = view.findViewById(R.id.countdown);
        versionInfo = view.findViewById(R.id.version);
        settingsLayout = view.findViewById(R.id.layout_options);
        legalLayout = view.findViewById(R.id.legalLayout);
        fab = inflater.inflate(R.layout.fab_layout, container, false).findViewById(R.id.fab_close);
        cacheSizeText = view.findViewById(R.id.cache_size_text);

        // Without a context no preferences can be read, so the view is returned with no listeners
        // attached and no saved values applied.
        if(getContext()== null)
            return view;

        // The shared mainClickListener replaces this listener further down, so taps on clear_cache
        // end up in onOptionClicked.
        view.findViewById(R.id.clear_cache).setOnClickListener(view4 -> onClearCacheClick(view4));

        versionInfo.setText(String.format(Locale.US, "VoiceOver %s", AppUtils.getVersionName(getContext())));
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREFERENCE",0);

        // Each switch is set from its saved flag, which defaults to off, before its listener is
        // attached, so this initial state is not written back.
        countDownSwitch.setChecked(sharedPreferences.getBoolean("Countdown",false));

        countDownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // One editor is created along with the listener and reused for every toggle; apply
            // updates the in-memory preferences at once and writes to disk in the background.
            SharedPreferences.Editor editor = requireContext().getSharedPreferences("PREFERENCE",
                    Context.MODE_PRIVATE).edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    editor.putBoolean("Countdown",true);
                    editor.apply();
                    // Setting the state the button already has does not call this listener again,
                    // because CompoundButton notifies only on a change.
                    buttonView.setChecked(true);
                }
                else
                {
                    editor.putBoolean("Countdown",false);
                    editor.apply();
                    buttonView.setChecked(false);
                }
            }
        });

        disableScreenSwitch.setChecked(sharedPreferences.getBoolean("ScreenOn",false));
        disableScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // getContext is non-null here because the early return above has already been passed.
            SharedPreferences.Editor editor = getContext().getSharedPreferences("PREFERENCE",Context.MODE_PRIVATE).edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    editor.putBoolean("ScreenOn",true);
                    editor.apply();
                    buttonView.setChecked(true);
                }
                else
                {
                    editor.putBoolean("ScreenOn",false);
                    editor.apply();
                    buttonView.setChecked(false);
                }
            }
        });


        // setOnClickListener replaces any earlier listener on the same view, so these three rows
        // share one handler.
        view.findViewById(R.id.clear_cache).setOnClickListener(mainClickListener);
        view.findViewById(R.id.close).setOnClickListener(mainClickListener);
        view.findViewById(R.id.general_sound_settings).setOnClickListener(mainClickListener);
        legalLayout.setOnClickListener(view2 -> onLegalClick(view2));
        fab.setOnClickListener(view1 -> onDismissClick(view1));
        themeLabel = view.findViewById(R.id.theme_label);
        themePanel = view.findViewById(R.id.theme_panel);
        defaultThemeButton = view.findViewById(R.id.default_theme) ;
        theme1Button = view.findViewById(R.id.theme1);
        theme2Button = view.findViewById(R.id.theme2);
        theme3Button = view.findViewById(R.id.theme3);
        theme4Button = view.findViewById(R.id.theme4);
        theme5Button = view.findViewById(R.id.theme5);

        // All six buttons share one listener, which branches on the id of the clicked button.
        defaultThemeButton.setOnClickListener(themeClickListener);
        theme1Button.setOnClickListener(themeClickListener);
        theme2Button.setOnClickListener(themeClickListener);
        theme3Button.setOnClickListener(themeClickListener);
        theme4Button.setOnClickListener(themeClickListener);
        theme5Button.setOnClickListener(themeClickListener);

        view.findViewById(R.id.themeLayout).setOnClickListener(view2 -> onThemeClick(view2));

        return view;
    }

    /**
     * Reads the saved "Theme" index from the preferences named by AppConstants.preferenceName and
     * checks the matching button and label. An index outside 0 to 5 leaves the current state
     * unchanged. It runs from onResume, so it depends on the buttons and label that onCreateView
     * bound.
     */
    private void restoreThemeSelection(){
        Context context = getActivity();
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferenceName, 0);

        switch (preferences.getInt("Theme",0)){
            case 0:
                clearThemeSelection();
                defaultThemeButton.setChecked(true);
                themeLabel.setText(R.string.default_color_theme);
                break;
            case 1:
                clearThemeSelection();
                theme1Button.setChecked(true);
                themeLabel.setText(R.string.theme_1);
                break;
            case 2:
                clearThemeSelection();
                theme2Button.setChecked(true);
                themeLabel.setText(R.string.theme_2);
                break;
            case 3:
                clearThemeSelection();
                theme3Button.setChecked(true);
                themeLabel.setText(R.string.theme_3);
                break;
            case 4:
                clearThemeSelection();
                theme4Button.setChecked(true);
                themeLabel.setText(R.string.theme_5);
                break;
            case 5:
                clearThemeSelection();
                theme5Button.setChecked(true);
                themeLabel.setText(R.string.theme_4);
                break;
        }
    }

    /**
     * Handles a theme pick: it hides the panel, updates the label and the checked button, saves
     * the index under "Theme" and recreates the host activity, which rebuilds this screen and runs
     * onResume again. Most branches also set AppUtils.index to the same number. Themes 3 to 5 are
     * gated. A user who is neither premium nor inside the 24-hour window from isThemeLocked gets
     * the button unchecked and the premium dialog, and nothing is saved.
     */
    private View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The editor is opened for every tap, including gated picks that save nothing.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("PREFERENCE", 0).edit();
            switch (view.getId()){
                case R.id.default_theme: {
                    themeLabel.setText(R.string.default_color_theme);
                    themePanel.setVisibility(View.GONE);
                    AppUtils.index=0;
                    clearThemeSelection();
                    defaultThemeButton.setChecked(true);
                    editor.putInt("Theme",0);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
                case R.id.theme1: {
                    themeLabel.setText(R.string.theme_1);
                    themePanel.setVisibility(View.GONE);
                    clearThemeSelection();
                    theme1Button.setChecked(true);
                    editor.putInt("Theme",1);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
                case R.id.theme2: {
                    themeLabel.setText(R.string.theme_2);
                    themePanel.setVisibility(View.GONE);
                    AppUtils.index=2;
                    clearThemeSelection();
                    defaultThemeButton.setChecked(true);
                    editor.putInt("Theme",2);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
                case R.id.theme3: {
                    // The pick is blocked only when both checks fail; a premium user passes, and
                    // so does anyone within 24 hours of the stored time.
                    if(!VoiceOverUtils.isPremiumUser(getContext()) && !isThemeLocked(getContext())){
                        theme3Button.setChecked(false);
                        themePanel.setVisibility(View.GONE);
                        showPremiumDialog();
                        // This break leaves the switch, so nothing is saved and the activity is
                        // not recreated.
                        break;
                    }
                    themeLabel.setText(R.string.theme_3);
                    themePanel.setVisibility(View.GONE);
                    AppUtils.index=3;
                    clearThemeSelection();
                    theme3Button.setChecked(true);
                    editor.putInt("Theme",3);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
                case R.id.theme4: {
                    if(!VoiceOverUtils.isPremiumUser(getContext()) && !isThemeLocked(getContext())){
                        themePanel.setVisibility(View.GONE);
                        theme4Button.setChecked(false);
                        showPremiumDialog();
                        break;
                    }
                    themeLabel.setText(R.string.theme_5);
                    themePanel.setVisibility(View.GONE);
                    AppUtils.index=4;
                    clearThemeSelection();
                    theme4Button.setChecked(true);
                    editor.putInt("Theme",4);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
                case R.id.theme5: {
                    if(!VoiceOverUtils.isPremiumUser(getContext()) && !isThemeLocked(getContext())){
                        themePanel.setVisibility(View.GONE);
                        theme5Button.setChecked(false);
                        showPremiumDialog();
                        break;
                    }
                    themeLabel.setText(R.string.theme_4);
                    AppUtils.index=5;
                    clearThemeSelection();
                    theme5Button.setChecked(true);
                    themePanel.setVisibility(View.GONE);
                    editor.putInt("Theme",5);
                    editor.apply();
                    getActivity().recreate();
                }
                break;
            }
        }
    };
    private void onOptionClicked(View v){
        switch (v.getId()) {
            case R.id.general_sound_settings:
                Intent audioEffectIntent = new Intent();
                audioEffectIntent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // resolveActivity confirms that some app offers the audio-effect panel. Without
                // that check startActivityForResult would throw ActivityNotFoundException, so a
                // notification dialog is shown in that case instead.
                if(audioEffectIntent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(audioEffectIntent, 10);
                else
                    VoiceOverNotificationDialog.newInstance().show(getActivity().getSupportFragmentManager(), "Notify Audio Setting");
                break;
            case R.id.close:
                // The host switches to the screen named by this tag.
                activityListener.setName("FRAGMENT_TAG_MORE");
                break;
            case R.id.clear_cache:
                // The cache is cleared only while RecorderFragment reports no recording. Otherwise
                // an acknowledge dialog is shown and nothing is deleted.
                if (RecorderFragment.isNotRecording()){
                    clearCache();
                    Toast.makeText(getActivity(), " Clearing cache ...", Toast.LENGTH_SHORT).show();
                    cacheSizeText.setText("0 Byte");
                }
                else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    AcknowledgeDialog.newInstance().show(fm, "VoiceOver Session");
                }
                break;
            default:

        }
    }
    private void onDismissClick(View v){
        dialog.dismiss();
    }
    private void onClearCacheClick(View v){
        clearCache();
        cacheSizeText.setText("0 B used");
    }
    private void onLegalClick(View v){
        activityListener.setName("FRAGMENT_TAG_LEGAL");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after a theme pick recreates the activity,
        // so the checked button and the cache size reflect the current state.
        restoreThemeSelection();
        updateCacheSizeText();
    }



}
