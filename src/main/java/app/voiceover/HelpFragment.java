/*
 * Shows the help screen by inflating fragment_help and binding five cards and a More button to
 * click handlers. onAttach keeps the host as a ProgressListener, and the More and FAQs handlers
 * ask it to open a fragment by tag. The other handlers start external apps with ACTION_VIEW or
 * ACTION_SENDTO intents. Facebook tries an app link, then the web address, then a toast.
 */
package app.voiceover;

import com.RK.voiceover.R;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.callbacks.ProgressListener;

public class HelpFragment extends Fragment {

    private ProgressListener launcher;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof ProgressListener) {
            launcher = ((ProgressListener) context);
        } else {
            // Failing attach here means the click handlers can use launcher without a null check.
            throw new RuntimeException(context.toString() + " must implement LauncherActivityInterface");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // Each id must exist in fragment_help, or the setOnClickListener calls below throw
        // NullPointerException.
        CardView feedback = view.findViewById(R.id.feedback);
        CardView facebook = view.findViewById(R.id.facebook);
        CardView faqs = view.findViewById(R.id.faqs);
        CardView official = view.findViewById(R.id.official);
        CardView youtube = view.findViewById(R.id.youtube);

        View mMore = view.findViewById(R.id.btnMore);
        mMore.setOnClickListener(this::openMore);

        feedback.setOnClickListener(view1 -> onFeedbackClick(view1));

        facebook.setOnClickListener(view1 -> openFacebook(view1));

        faqs.setOnClickListener(view1 -> openFaqs(view1));

        official.setOnClickListener(view1 -> openWebsite(view1));

        youtube.setOnClickListener(view1 -> openYoutube(view1));

        return view;

    }

    private void openMore(View view) {
        // The tag is only passed along; the host decides which fragment it opens.
        launcher.openFragment("FRAGMENT_TAG_MORE");
    }

    private void openYoutube(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.youtube.com/playlist?list=PLAYLIST_ID"));
        startActivity(intent);
    }

    private void openWebsite(View view) {
        Uri uri = Uri.parse("https://www.company.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openFaqs(View view) {
        launcher.openFragment("FRAGMENT_TAG_FAQS");
    }

    private void openFacebook(View view) {
        // getActivity returns null once the fragment is detached, and the click is then ignored.
        Context context = getActivity();
        if (context == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookUrl(context);
        intent.setData(Uri.parse(facebookUrl));

        PackageManager packageManager = context.getPackageManager();
        // resolveActivity checks each target before starting it, moving from the getFacebookUrl
        // link to the plain web address and then to a toast, so nothing is launched without a
        // handler.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        } else {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.facebookUrl));
            if (intent1.resolveActivity(packageManager) != null) {
                startActivity(intent1);
            } else {
                Toast.makeText(context, "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onFeedbackClick(View view) {
        sendFeedback();
    }

    // Prefer opening the page in the Facebook app, falling back to the web URL
    private String getFacebookUrl(Context context) {
        String FACEBOOK_URL = AppConstants.facebookUrl;
        String FACEBOOK_PAGE_ID = AppConstants.facebookPageName;
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    private void sendFeedback() {

        String sId = "support@company.example";
        String subject = "Feedback";
        String body = "Thanks for sending your valuable feedback.";


        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto.
        Intent send = new Intent(Intent.ACTION_SENDTO);

        // Each part is Uri.encode'd, so spaces in the subject and body become %20 and can't break
        // the query.
        String uriText = "mailto:" + Uri.encode(sId) +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);

        Uri uri = Uri.parse(uriText);
        send.setData(uri);

        // A chooser shows the picker with this title on every click instead of going straight to a
        // default app.
        Intent chooser = Intent.createChooser(send, "Send Feedback ...");
        startActivity(chooser);
    }

}
