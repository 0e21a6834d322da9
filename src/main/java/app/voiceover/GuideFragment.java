/*
 * Shows a guide screen whose topic buttons open sections of an online help page in an external
 * viewer, and whose back button asks the host to switch to the more screen. The host must
 * implement ProgressListener, and onAttach stores it. Both click paths rely on that listener or on
 * the attached activity, so clicks only work while the fragment is attached.
 */
package app.voiceover;

import com.RK.voiceover.R;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.callbacks.ProgressListener;

public class GuideFragment extends Fragment {

    private ProgressListener listener;

    /**
     * Builds a VIEW intent and picks the URL anchor from the clicked view's id; any id not listed
     * gets the page without an anchor.
     */
    private void openGuideLink(final View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (view.getId()) {
            case R.id.gif_movie:
                intent.setData(Uri.parse("https://help-site.example/vo_guide.html#gif_movie"));
                break;
            case R.id.cover_movie:
                intent.setData(Uri.parse("https://help-site.example/vo_guide.html#cover_movie"));
                break;
            case R.id.moment:
                intent.setData(Uri.parse("https://help-site.example/vo_guide.html#moment"));
                break;
            case R.id.filter:
                intent.setData(Uri.parse("https://help-site.example/vo_guide.html#filter"));
                break;
            default:
                intent.setData(Uri.parse("https://help-site.example/vo_guide.html"));
        }
        // Checks that some app can handle the link first, because startActivity would throw when
        // none can; otherwise a short toast is shown instead.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "No app found to open the link", Toast.LENGTH_SHORT).show();
        }
    }

    private void openMoreFragment(final View v) {
        listener.setName(
            "FRAGMENT_TAG_MORE"
        );
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            // Fails at attach time, so the listener is never null when a click arrives.
            throw new RuntimeException(context
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =
            inflater.inflate(R.layout.guide_fragment, container, false);
        // Actions
        view.findViewById(R.id.backButton).setOnClickListener(this::openMoreFragment);
        view.findViewById(R.id.cover_movie).setOnClickListener(linkClickListener);
        view.findViewById(R.id.gif_movie).setOnClickListener(linkClickListener);
        view.findViewById(R.id.moment).setOnClickListener(linkClickListener);
        view.findViewById(R.id.filter).setOnClickListener(linkClickListener);
        return view;
    }

    /**
     * Shared by the four topic buttons; openGuideLink tells them apart by view id.
     */
    private final View.OnClickListener linkClickListener = this::openGuideLink;
}
