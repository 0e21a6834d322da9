/*
 * Shows the FAQ layout with a back button that pops the parent fragment manager's back stack,
 * returning to the fragment shown before this one.
 */
package app.voiceover;

import com.RK.voiceover.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class BackButtonFragment extends Fragment {

    /**
     * Calls popBackStack on the object returned by getParentFragmentManager.
     */
    private void handleBackButton(View view) {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to its
        // container itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_faq, viewGroup, false);
        ((ImageButton) inflate.findViewById(R.id.back_btn)).setOnClickListener(this::handleBackButton);

        return inflate;
    }
}
