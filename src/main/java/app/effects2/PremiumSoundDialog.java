package app.effects2;

import listeners.MovieSoundListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

/**
 * Asks whether to go premium. "Yes" forwards a request to the host through MovieSoundListener;
 * "Never mind!" only closes the dialog.
 */
public class PremiumSoundDialog extends DialogFragment {



    private MovieSoundListener listener ;

    /**
     * callback on premium requested
     * @param soundDialog : the sound dialog
     * @param which : code
     */
    private void onPremiumClick(DialogInterface soundDialog, int which){
        // listener is set in onAttach and cleared in onDetach(), so this relies on the dialog still
        // being attached when the button fires.
        listener.openFragment("movie_sound_premium");
    }

    /**
     * dismiss the dialog
     * @param dialog : dialog instance
     * @param id : action code
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * instantiate dialog
     * @return instance
     */
    public static PremiumSoundDialog newInstance(){
        PremiumSoundDialog soundDialog = new PremiumSoundDialog();
        return soundDialog;
    }

    /**
     * Call on dialog creation
     * @param savedInstanceState
     * @return : dialogue instance
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        // Get the layout inflater
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", (dialog, id) ->{onPremiumClick(dialog ,id);})
                .setNegativeButton("Never mind!", (dialog, id) -> {
                    dismissDialog(dialog ,id);
                });
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.premium_dialog_layout, null));
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement MovieSoundListener. Any other context fails here at
        // attach time, before any click happens.
        if (  ! (context instanceof  MovieSoundListener)){
            throw new RuntimeException(context.toString() + " must implement MovieSoundInterface");
        }
        this.listener = (MovieSoundListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the dialog stops pointing at it after onDetach().
        this.listener = null;
    }
}
