/*
 * Shows a sponsor screen whose items hand off to other apps. Two items open store listings for
 * fixed package ids, and one opens an email composer with a prefilled subject and body. The close
 * button calls the host's StatusListener.onFinish. The host activity must implement
 * StatusListener; onAttach stores it and throws a RuntimeException for any other host.
 */
package app.voiceover;

import com.RK.voiceover.R;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.callbacks.StatusListener;

public class SponsorFragment extends Fragment {
    private StatusListener callbackListener;
    public SponsorFragment() {
        // Required empty public constructor
    }
    /**
     * One listener serves the three sponsor items; onAppClick chooses the action by view id.
     */
    private final View.OnClickListener clickListener = view -> onAppClick(view);

    private void sendSponsorshipEmail(){
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. Uri.encode escapes the
        // spaces in the subject and body so the query stays valid, and the chooser lets the user
        // pick which app to use.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode("support@vendor.example") +
                "?subject=" + Uri.encode("Sponsorship") + "&body=" +
                Uri.encode("I am interested.")));
        startActivity(Intent.createChooser(intent, "Sponsor ..."));
    }
    private void openAppStore(String packageName){
        // Tries the store app's market scheme first; if no installed app handles it,
        // ActivityNotFoundException leads to the same listing opened as a web URL.
        final Uri uri = Uri.parse("market://details?id=" + packageName);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
    private void onAppClick(View view){
        switch (view.getId()) {
            case R.id.rec:
                openAppStore("com.resonancevista.sing");
                break;
            case R.id.rec_logo:
                openAppStore("com.zionapplabs.bravevel");
                break;
            case R.id.cr:
                sendSponsorshipEmail();
                break;
        }
    }

    private void onCloseClick(View v){
        callbackListener.onFinish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StatusListener) {
            callbackListener = (StatusListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sponsor, container, false);

        view.findViewById(R.id.rec_logo).setOnClickListener(clickListener);
        view.findViewById(R.id.rec).setOnClickListener(clickListener);
        view.findViewById(R.id.cr).setOnClickListener(clickListener);
        view.findViewById(R.id.close).setOnClickListener(view1 -> onCloseClick(view1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
