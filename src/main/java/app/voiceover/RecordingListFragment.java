/*
 * Shows saved recordings from the view model in a list. Tapping one asks the host to open its tool
 * by id, and its favorite button passes the flag back to the view model. The record_list view
 * opens a popup whose only item, delete-all, calls resetSavedTracks. The host must implement
 * ProgressListener, which onAttach enforces before any click can reach the listener.
 */
package app.voiceover;

import com.RK.voiceover.R;
import app.feature.Feature;
import app.feature.FeatureAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ProgressListener;

public class RecordingListFragment extends Fragment {

    private ProgressListener listener;
    RecyclerView recyclerView;
    FeatureAdapter adapter;

    /**
     * A new PopupMenu is built on each tap, anchored to the tapped view.
     */
    private void showOverflowMenu(final VoiceOverViewModel viewModel, final View view) {
        // PopupMenu created and assigned to popupMenu.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        // Adds the delete-all item and shows the menu
        popupMenu.getMenu().add(R.string.delete_all).setOnMenuItemClickListener( menuItem -> onOptionsItemSelected(viewModel, menuItem));
        popupMenu.show();
    }

    /**
     * Ignores which item was picked because the menu holds only delete-all. Returns false, so the
     * click is not marked as handled.
     */
    private static boolean onOptionsItemSelected(
        final VoiceOverViewModel viewModel,
        final MenuItem item
    ) {
        viewModel.resetSavedTracks();
        return false;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recordings_recycler_view);
        recyclerView.setHasFixedSize(true);
        adapter = new FeatureAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(
            new LinearLayoutManager(
                getActivity(),
                LinearLayoutManager.VERTICAL,
                false
            )
        );

        // Fragment-scoped view model; the same instance is captured by the favorite handler and
        // the popup menu.
        VoiceOverViewModel viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        // Observed with the view lifecycle owner, so list updates stop when this view is
        // destroyed; each emitted list replaces the adapter contents.
        viewModel.getSavedRecordingsLive()
            .observe(getViewLifecycleOwner(), adapter::submitList);

        adapter.setListener(
            new FeatureAdapter.OnFeatureClickListener() {
                @Override
                public void onFeatureClick(Feature feature) {
                    // Unlike LibraryFragment, no permission check is made here before opening the
                    // tool.
                    listener.openTool(feature.getId());
                }

                @Override
                public void onFavoriteClick(Feature feature) {
                    viewModel.setFavorite(feature.isFavorite(), feature.getId());
                }
            }
        );

        // The view model is passed along so the static menu handler can reach it.
        view.findViewById(R.id.record_list).setOnClickListener(clicked -> showOverflowMenu(viewModel, clicked));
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
        final LayoutInflater inflater, @Nullable final ViewGroup container,
        @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recording_fragment, container, false);
    }

}
