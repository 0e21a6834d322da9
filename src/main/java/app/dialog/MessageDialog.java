package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

/**
 * Shows a fixed layout, optionally replacing the info box text with the message given to the
 * constructor, which its arguments keep.
 */
public class MessageDialog extends DialogFragment {

    String message;

    public static MessageDialog newInstance() {
        return new MessageDialog();
    }

    public static MessageDialog newInstanceWithMessage(String message){
        return new MessageDialog(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // requireNonNull makes a null from requireActivity fail on this line rather than inside
        // getLayoutInflater.
        LayoutInflater inflater = Objects.requireNonNull(requireActivity()).getLayoutInflater();
        View view = inflater.inflate(R.layout.message_layout, null);
        // The arguments keep the message when the framework recreates the dialog.
        if (getArguments() != null) message = getArguments().getString("message");
        // A null or empty message leaves the layout's own text in the info box.
        if(message!=null && !message.isEmpty()){
            TextView box = view.findViewById(R.id.info_box);
            box.setText(message);
        }
        builder.setView(view);

        return builder.create();
    }

    public MessageDialog() {
    }

    public MessageDialog(String message) {
        this.message = message;
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }
}
