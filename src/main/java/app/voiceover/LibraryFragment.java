/*
 * Lists features from the view model and routes taps to the host. The audio library button leads
 * either to a permission screen or to the library, and a tapped feature opens its tool by id. On
 * API levels below 29, every permission in AppConstants.readAudioPermissions must already be
 * granted before a tool opens; otherwise the host is sent to the all-permission request screen.
 * Favorite taps go back to the view model. The host must implement ProgressListener, which
 * onAttach enforces.
 */
package app.voiceover;

import com.RK.voiceover.R;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ProgressListener;
import app.feature.Feature;
import app.feature.FeatureAdapter;

public class LibraryFragment extends Fragment {

    private ProgressListener listener;
    RecyclerView recyclerView;
    FeatureAdapter adapter;

    /**
     * Only the audio_library view is handled; other ids do nothing. If the audio read permission
     * for this API level is missing, the host is sent to the permission tag, else to the library
     * tag.
     */
    private void onLibraryClick(final View view) {
        int id = view.getId();
        if (id == R.id.audio_library) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                AppConstants.getAudioReadPermission()) != PackageManager.PERMISSION_GRANTED) {
                listener.setName(
                    "FRAGMENT_TAG_AUDIO_READ_PERMISSION"
                );
            } else listener.setName(
                "FRAGMENT_TAG_LIBRARY"
            );
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.audio_library)
            .setOnClickListener(clickListener);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        adapter = new FeatureAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(
            new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false
            )
        );

        // Scoped to this fragment rather than the activity, so this view model instance lives and
        // dies with the fragment.
        final VoiceOverViewModel viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        // Observed with the view lifecycle owner, so updates stop when the view is destroyed; each
        // emitted list replaces the adapter contents.
        viewModel.getTrackLive(1)
            .observe(getViewLifecycleOwner(), adapter::submitList);

        adapter.setListener(
            new FeatureAdapter.OnFeatureClickListener() {
                @Override
                public void onFeatureClick(final Feature feature) {
                    // On API 29 and above, no permission check is made here before opening the
                    // tool.
                    if (Build.VERSION.SDK_INT < 29) {
                        if (!hasPermissions(requireContext(), AppConstants.readAudioPermissions)) {
                            listener.setName("FRAGMENT_TAG_REQUEST_ALL_PERMISSION");
                            return;
                        }
                    }
                    listener.openTool(feature.getId());
                }

                @Override
                public void onFavoriteClick(final Feature feature) {
                    // Passes the feature's current favorite flag together with its id; the view
                    // model decides what to do with that flag.
                    viewModel.setFavorite(feature.isFavorite(), feature.getId());
                }
            }
        );
    }

    /**
     * Returns false at the first permission that is not granted. A null context or a null array
     * skips the loop and yields true, as does an empty array. Example: with RECORD_AUDIO granted
     * and WRITE_EXTERNAL_STORAGE denied, the loop stops at the second entry and returns false.
     */
    public boolean hasPermissions(
        final Context context,
        final String... permission
    ) {
        if (context != null && permission != null) {
            for (String Permission : permission) {
                if (
                    ContextCompat.checkSelfPermission(
                        context,
                        Permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        @Nullable final ViewGroup container,
        @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.library_fragment, container, false);
    }

    private final View.OnClickListener clickListener = this::onLibraryClick;
}
