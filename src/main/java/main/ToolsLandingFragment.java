/*
 * Lists the tools of one feature group from the view model and turns taps into calls on the host.
 * Subclasses override featureGroup and layout. onCreateView inflates layout(). onViewCreated binds
 * recycler_view, subscribes the adapter to the group's live list, and routes taps through the
 * ProgressListener stored in onAttach.
 */
package main;

import com.RK.voiceover.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ProgressListener;
import app.feature.Feature;
import app.feature.FeatureAdapter;
import app.voiceover.AppConstants;
import app.voiceover.VoiceOverViewModel;

/**
 * Toolkit tab: the tools of feature group 2 (mixer, merger, editor import), opened the same way
 * as on the audio tab.
 */
public class ToolsLandingFragment extends Fragment {

    /**
     * Protected so that subclasses can add their own host calls. It is set in onAttach, before any
     * view exists.
     */
    protected ProgressListener listener;

    /** The FeatureDatabase group this tab lists. */
    protected int featureGroup() {
        return 2;
    }

    /** The layout holding the list (id recycler_view). */
    protected int layout() {
        return R.layout.tools_landing_fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context + " must implement ProgressListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layout(), container, false);
    }

    /**
     * Lists the group's tools with their favourite stars. Below SDK 29 a tap first asks for the
     * recording and storage permissions, as on the audio tab; otherwise it opens the tool.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Fixed size lets RecyclerView skip re-measuring itself when the items change; this holds
        // only while the list's own size does not depend on its content.
        recyclerView.setHasFixedSize(true);
        FeatureAdapter adapter = new FeatureAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The view model is scoped to this fragment, so each fragment instance, and therefore each
        // tab, gets its own.
        VoiceOverViewModel viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        // Observing with the view lifecycle owner ends the subscription in onDestroyView, so a
        // recreated view does not add a second observer that would submit the list twice.
        viewModel.getTrackLive(featureGroup()).observe(getViewLifecycleOwner(), adapter::submitList);

        adapter.setListener(new FeatureAdapter.OnFeatureClickListener() {
            @Override
            public void onFeatureClick(Feature feature) {
                // From SDK 29 the check is skipped and the tool opens directly. Below 29, a single
                // missing permission is enough to send the host to the permission screen instead
                // of opening the tool.
                if (Build.VERSION.SDK_INT < 29 && !hasPermissions(AppConstants.readAudioPermissions)) {
                    listener.setName("FRAGMENT_TAG_REQUEST_ALL_PERMISSION");
                    return;
                }
                listener.openTool(feature.getId());
            }

            @Override
            public void onFavoriteClick(Feature feature) {
                // Passes the favourite flag as the row currently holds it, together with the
                // feature id; the adapter is updated when the live list emits again.
                viewModel.setFavorite(feature.isFavorite(), feature.getId());
            }
        });
    }

    /** True when every given permission is granted. */
    private boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted. An empty list counts as all granted.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
