/*
 * Static helpers for an Android app, covering file names, media metadata, storage paths, keyboard
 * handling and themes. The name generators probe a directory for existing files and return the
 * first free base name, or a timestamp once 9999 suffixes are taken. Keyboard handling flows from
 * prepareKeyboard to setupTouchToHideKeyboard, which installs listeners that call
 * hideKeyboardIfFocused. Theme selection reads the static themeStyle in applyThemeFromSettings,
 * which either delegates to applyTheme or runs its own switch. Several methods near the end only
 * delegate to the others under another name.
 */
package app.format;

import com.RK.voiceover.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.voiceover.AppConstants;
import app.voiceover.SettingsFragment;
import app.voiceover.VoiceOverUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AppUtils
{
    public static String tag = "vo_utilities";
    public static String signature = "YOUR_SIGNATURE_HASH";
    /**
     * Theme index 0 to 5 read by applyThemeFromSettings; it must be set before that call, and the
     * default of 0 gives AppTheme_Default.
     */
    public static int themeStyle;
    public static int index;

    /**
     * Returns the package's versionName with letters and hyphens removed, so 2.3.1-beta becomes
     * 2.3.1; if the package lookup fails, it logs the error and returns an empty string.
     */
    public static String getVersionName(Context context)
    {
        String versionName = "";
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(tag, e.getMessage());
        }
        return versionName;
    }

    /**
     * Returns name unchanged when no .wav, .m4a or .mp3 with that base exists. Otherwise it
     * returns the first free name_N for N from 1 to 9999, checking all three extensions for each
     * N. For example, if take.mp3 and take_1.wav exist, take_1 is skipped and take_2 is returned.
     */
    public static String getUniqueRecordingName(File directory, String name)
    {
        File file = new File(directory, name + ".wav");
        File file1 = new File(directory, name + ".m4a");
        File file2 = new File(directory, name + ".mp3");
        if(!file.exists() && !file1.exists() && !file2.exists())
        {
            return name;
        }
        else
        {
            String basename = name + "_%d";
            String filename;
            for(int index1 = 1; index1 < 10000; index1++)
            {
                filename = String.format(basename, index1);
                file = new File(directory, filename + ".wav");
                file1 = new File(directory, filename + ".m4a");
                file2 = new File(directory, filename + ".mp3");
                if(file.exists() || file1.exists() || file2.exists())
                    continue;
                else
                    return filename; // found unique filename
            }
            // Reached only when name_1 to name_9999 are all taken; the date-based name is not
            // checked against the directory.
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss", Locale.US);
            String voiceOver = "Recording_";
            filename = voiceOver.concat(format.format(date)); // generate filename based on date
            return filename;
        }
    }

    /**
     * Types 0 to 5 pick a fixed prefix and any other value keeps VoiceOver_movie; only .mp4 files
     * are checked, trying the prefix itself and then prefix_1 to prefix_9999.
     */
    public static String getUniqueMovieName(File directory, int type)
    {
        String name = "VoiceOver_movie";
        switch (type)
        {
            case 0:
            {
                name = "COVER_MOVIE";
                break;
            }
            case 1:
            {
                name = "GIF_MOVIE";
                break;
            }
            case 2:
            {
                name = "SLIDE_SHOW";
                break;
            }
            case 3:
            {
                name = "SMART_MOVIE";
                break;
            }
            case 4:
            {
                name = "LANTAZO_MOVIE";
                break;
            }
            case 5:
            {
                name = "SoundTrackEditor_Movie";
                break;
            }
        }


        File outputFile = new File(directory, name + ".mp4");
        if(!outputFile.exists())
        {
            return name;
        }
        else
        {
            String basename = name + "_%d";
            for(int index = 1; index < 10000; index++)
            {
                String filename = String.format(basename, index);
                outputFile = new File(directory, filename + ".mp4");
                if(!outputFile.exists())
                {
                    return filename;
                }
            }
            // After 9999 taken suffixes, the name becomes a bare timestamp without the prefix, and
            // it is not checked for existence.
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyMMddhhmmssMs", Locale.US);
            String filename = format.format(date); // generate filename based on date
            return filename;
        }
    }

    /**
     * Chooses a link form from the installed Facebook app's version code. At or above 3002850 it
     * returns a facewebmodal link wrapping the page URL, below that a page-name link, and when the
     * app is absent the plain web URL.
     */
    public static String getFacebookUrl(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850)
            { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + AppConstants.facebookUrl;
            } else
            { //older versions of fb app
                return "fb://page/" + AppConstants.facebookPageName;
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            return AppConstants.facebookUrl; //normal web url
        }
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. The result is 0 for a null,
     * missing or empty file, when the data source cannot be set, or when no duration is reported.
     */
    public static Long getMediaDuration(File file)
    {
        Long duration = 0L;
        if(file == null || !file.exists() || file.length() == 0)
        {
            return duration;
        }

        String durationString = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // The retriever is given the stream's file descriptor, and any exception from opening or
        // setDataSource ends here with the 0 default.
        try (FileInputStream inputStream = new FileInputStream(file.getAbsolutePath()))
        {
            mmr.setDataSource(inputStream.getFD());
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
            Log.e(tag, "Unable to get duration");
            return duration;
        }
        durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A null or empty value leaves the duration at its 0 default; otherwise the text is parsed
        // as a whole number of milliseconds.
        if(durationString == null || durationString.equals("") || durationString.isEmpty())
        {
            Log.e(tag, "MediaExtractor failed to get duration");
        }
        else
        {
            duration = Long.parseLong(durationString);
        }
        // The retriever is released after extraction; an IOException from release is only printed,
        // and the duration is still returned.
        try
        {
            mmr.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * Uses integer division and a strict greater-than, so values truncate and exactly 1024 stays
     * in the smaller unit. For example, 1024 gives 1024 Bytes, 1536 gives 1 KB, and 3000000
     * becomes 2929 KB and then 2 MB.
     */
    public static String formatFileSize(long fileSize)
    {
        if (fileSize > 1024) // byte
        {
            fileSize /= 1024;
            if (fileSize > 1024) // Kb
            {
                fileSize /= 1024; //Mb
                return String.format(Locale.US, "%d MB", fileSize);
            }
            return String.format(Locale.US, "%d KB", fileSize);
        }
        return String.format(Locale.US, "%d Bytes", fileSize);
    }

    /**
     * Builds VoiceOver_File/VO_AlbumArt under the external storage root, creating each level if it
     * is missing; the File is returned whether or not creation succeeded.
     */
    public static File getAlbumArtDirectory(Context context)
    {
        if(context == null)
            return null;
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "VoiceOver_File");
        if(!directory.exists()){
            directory.mkdir();
        }
        File artDirectory = new File(directory, File.separator + "VO_AlbumArt");
        if(!artDirectory.exists())
        {
            artDirectory.mkdirs();
        }
        return artDirectory;
    }

    /**
     * Hides the soft keyboard using the focused view's window token. When nothing has focus it
     * uses a new unattached View, so the call still goes ahead; a null input method service skips
     * it.
     */
    public static void hideKeyboard(Activity activity)
    {
        if(activity == null)
            return;
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view1 = activity.getCurrentFocus();
        if (view1 == null)
            view1 = new View(activity);

        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
    }

    /**
     * Unlike hideKeyboard, this does nothing unless a view currently has focus and the input
     * method service is available.
     */
    public static void hideKeyboardIfFocused(Activity activity)
    {
        if(activity == null)
            return;
        // Check if no view has focus:
        InputMethodManager inputMethodManager = (InputMethodManager) activity.
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(activity.getCurrentFocus()==null || inputMethodManager==null)
        {
            // nothing focused or no input method manager
        }
        else
        {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),0);
        }
    }

    /**
     * Maps 0 to 5 to Default, Blue, Green, Red, Orange and Purple, and any other index to Default;
     * setTheme affects only views inflated afterwards, so call it before setContentView.
     */
    public static void applyTheme(Activity activity, int index)
    {
        switch (index)
        {
            case 0:
            {
                activity.setTheme(R.style.AppTheme_Default);
                break;
            }
            case 1:
            {
                activity.setTheme(R.style.AppTheme_Blue);
                break;
            }
            case 2:
            {
                activity.setTheme(R.style.AppTheme_Green);
                break;
            }
            case 3:
            {
                activity.setTheme(R.style.AppTheme_Red);
                break;
            }
            case 4:
            {
                activity.setTheme(R.style.AppTheme_Orange);
                break;
            }
            case 5:
            {
                activity.setTheme(R.style.AppTheme_Purple);
                break;
            }
            default:
            {
                activity.setTheme(R.style.AppTheme_Default);
            }
        }
    }

    /**
     * Walks the view tree depth-first, recursing into every ViewGroup, and gives every view except
     * EditText a touch listener that hides the keyboard; text boxes are left out so that tapping
     * one keeps its keyboard.
     */
    public static void setupTouchToHideKeyboard(View view, final Activity activity)
    {
        if(view == null || activity == null)
            return;
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    hideKeyboardIfFocused(activity);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupTouchToHideKeyboard(innerView, activity);
            }
        }
    }

    /**
     * Premium users get applyTheme's plain mapping of themeStyle; everyone else goes through the
     * switch below, where themes 3 to 5 depend on SettingsFragment.isThemeLocked.
     */
    public static void applyThemeFromSettings(Activity activity)
    {
        if(VoiceOverUtils.isPremiumUser(activity))
        {
            applyTheme(activity, themeStyle);
        }
        else
        {
            // themes 3 to 5 are only applied when the settings allow them
            switch (themeStyle)
            {
                case 0:
                {
                    activity.setTheme(R.style.AppTheme_Default);
                    break;
                }
                case 1:
                {
                    activity.setTheme(R.style.AppTheme_Blue);
                    break;
                }
                case 2:
                {
                    activity.setTheme(R.style.AppTheme_Green);
                    break;
                }
                // Each of cases 3 to 5 breaks only inside its if. When isThemeLocked returns
                // false, control falls into the next case, which calls it again, and finally
                // reaches default. For example, themeStyle 4 with isThemeLocked false skips Orange
                // and Purple and sets AppTheme_Default.
                case 3:
                {
                    if(SettingsFragment.isThemeLocked(activity))
                    {
                        activity.setTheme(R.style.AppTheme_Red);
                        break;
                    }
                }
                case 4:
                {
                    if(SettingsFragment.isThemeLocked(activity))
                    {
                        activity.setTheme(R.style.AppTheme_Orange);
                        break;
                    }
                }
                case 5:
                {
                    if(SettingsFragment.isThemeLocked(activity))
                    {
                        activity.setTheme(R.style.AppTheme_Purple);
                        break;
                    }
                }
                default:
                {
                    activity.setTheme(R.style.AppTheme_Default);
                }

            }
        }
    }

    /**
     * Duration in milliseconds, the same as getMediaDuration.
     */
    public static Long getDuration(File file)
    {
        return getMediaDuration(file);
    }

    /**
     * The directory album art is written to, the same as getAlbumArtDirectory.
     */
    public static File getStorageDir(Context context)
    {
        return getAlbumArtDirectory(context);
    }

    /**
     * Applies the theme stored in settings, the same as applyThemeFromSettings.
     */
    public static void applyCurrentTheme(Activity activity)
    {
        applyThemeFromSettings(activity);
    }

    /**
     * A recording name not yet used in the directory, the same as getUniqueRecordingName.
     */
    public static String uniqueFileName(File directory, String name)
    {
        return getUniqueRecordingName(directory, name);
    }

    /**
     * Makes a touch anywhere on the activity's content, outside text boxes, hide the keyboard.
     */
    public static void prepareKeyboard(Activity activity)
    {
        // Starting from android.R.id.content covers the views set as the activity's content at the
        // time of this call; views added later get no listener.
        if(activity != null)
            setupTouchToHideKeyboard(activity.findViewById(android.R.id.content), activity);
    }
}
