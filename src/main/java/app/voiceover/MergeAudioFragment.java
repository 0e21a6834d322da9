/*
 * Lets the user collect two to four audio tracks, reorder them by dragging, remove them, and merge
 * them into one wav file that becomes the session's vocal file. The add button opens the track
 * picker with request code 12, and onActivityResult appends a TrackInfo built from the returned
 * extras. trackItems is one list shared by reference with TrackAdapter and read by MergeTask, so
 * its order is both the display order and the merge order. On apply, MergeTask copies the paths on
 * the UI thread, merges on a background thread, then updates AudioSession and switches the host to
 * the editor.
 */
package app.voiceover;

import com.RK.voiceover.R;
import androidx.core.content.ContextCompat;

import app.callbacks.RecorderListener;
import app.dialog.InfoDialog;
import app.format.AlbumArtLookup;

import mixer.AudioMixState;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.SPOperation;
import com.RK.voiceover.vo_track_selection;
import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeAudioFragment extends Fragment {
    public static  String logTag = "MERGE_AUDIO";

    /**
     * Holds TrackInfo objects; the adapter keeps this same list object, so a change here shows in
     * the rows once the adapter is notified.
     */
    private List trackItems = new ArrayList<>();
    private RecyclerView trackList;
    private TrackAdapter trackAdapter;
    private ConstraintLayout emptyView;
    private RecorderListener listener;

    /**
     * Runs after each add, each removal and on resume, so the placeholder and the list are never
     * visible together.
     */
    private void updateEmptyState() {
        if(trackItems.size() > 0) {
            emptyView.setVisibility(View.GONE);
            trackList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            trackList.setVisibility(View.GONE);
        }
    }

    // Button click handling
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                // A result other than 0 (PERMISSION_GRANTED) means read access is missing, so the
                // host is given the permission fragment tag instead of the picker being opened.
                if(ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission()) != 0) {
                    listener.setTitle("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
                } else {
                    Log.e(logTag,"Number of tack selected "+trackItems.size());

                    // Caps the list at four: with 4 tracks listed, 4 > 3 and the picker stays
                    // closed; with 3 it opens for the fourth.
                    if(trackItems.size() > 3) {
                        Toast.makeText(getActivity(),"4 tracks can be merged at time!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        Intent intent;
                        intent = new Intent(getContext(), vo_track_selection.class);
                        // TRACK_ID is the 1-based slot the pick will fill, for example 3 when two
                        // tracks are already listed.
                        intent.putExtra("TRACK_ID", trackItems.size() + 1);
                        intent.putExtra("TITLE", "Select audio file");
                        intent.putExtra("DETAIL", "Select audio for merging ...");
                        startActivityForResult(intent, 12);
                    } catch (Exception e) {
                        Log.e(logTag, "Couldn't start recorder background picker " + e);
                    }
                }
                break;

            case R.id.btn_apply:
                // Fewer than two tracks leaves nothing to merge, so a dialog explains this and no
                // task starts.
                if(trackItems.size() < 2) {
                    InfoDialog.newInstance("Select minimum 2 tracks for merging")
                            .show(getActivity().getSupportFragmentManager(), "Notification");
                } else {
                    new MergeTask().execute();
                }
                break;

            case R.id.close_panel:
                // Closing drops the picked tracks, marks mixing inactive, resets the record state
                // and editor recovery flag, then finishes the whole host activity rather than
                // popping this fragment.
                trackItems.clear();
                AudioMixState.active = false;
                VoiceOverUtils.setRecordState(0);
                VoiceOverUtils.setEditorRecovery(getActivity(),false);
                requireActivity().finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // Only a successful result for request 12 is handled; the extras keys are case-sensitive
        // and must match what the picker puts in.
        if (i == 12 && i2 == Activity.RESULT_OK) {
            String title = intent.getStringExtra("Title");
            String album = intent.getStringExtra("Album");
            String artist = intent.getStringExtra("Artist");

            String filePath = intent.getStringExtra("FileName");

            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = title;
            trackInfo.album = album;
            trackInfo.artist = artist;
            trackInfo.fileName = filePath;

            trackItems.add(trackInfo);
            // A full refresh is used even though the new row is always appended at the end.
            trackAdapter.notifyDataSetChanged();
            updateEmptyState();

            // The reorder hint appears only once there are at least two rows to reorder.
            if(trackItems.size() > 1) {
                Toast.makeText(getActivity(), "Long press for reorder", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            // The host must implement RecorderListener because setTitle on it is how this fragment
            // switches screens.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    private final View.OnClickListener clickListener = this::handleClick;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_merge_audio, viewGroup, false);
        inflate.findViewById(R.id.close_panel).setOnClickListener(clickListener);
        inflate.findViewById(R.id.btn_apply).setOnClickListener(clickListener);
        inflate.findViewById(R.id.btn_add).setOnClickListener(clickListener);
        trackList = inflate.findViewById(R.id.track_list);
        emptyView = inflate.findViewById(R.id.empty_view);

        // Each view creation starts from an empty list, so tracks picked before the view was
        // recreated are dropped.
        trackItems.clear();
        trackAdapter = new TrackAdapter(trackItems);
        trackList.setLayoutManager(new LinearLayoutManager(getContext()));
        trackList.setHasFixedSize(true);
        trackList.setAdapter(trackAdapter);

        // Attaching the helper enables the drag-to-reorder behavior defined in dragCallback.
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(trackList);

        return inflate;
    }

    private ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = 2;
            // Swipe flags of 0 turn swiping off, so onSwiped has nothing to handle.
            final int swipeFlags = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Swap the elements in the RecyclerView
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The backing list is swapped before the adapter is told, so the merge order matches
            // the rows the user sees; returning true tells ItemTouchHelper the move was applied.
            Collections.swap(trackItems, fromPosition, toPosition);
            trackAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    };

    /**
     * Binds the shared TrackInfo list to rows showing title, album, artist, cover art and a remove
     * button.
     */
    public class TrackAdapter extends RecyclerView.Adapter {
        private List tracks;

        class TrackViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView albumView;
            TextView artistView;
            ImageButton removeButton;
            ImageView coverView;
            ConstraintLayout rowLayout;

            TrackViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.text_title);
                albumView = view.findViewById(R.id.text_album);
                artistView = view.findViewById(R.id.text_artist);
                removeButton = view.findViewById(R.id.remove_btn);
                coverView = view.findViewById(R.id.track_cover);
                rowLayout = view.findViewById(R.id.track_row);
            }
        }

        TrackAdapter(List tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.merge_track_item, parent, false);
            TrackViewHolder holder = new TrackViewHolder(view);
            // The holder is also stored as the row view's tag.
            view.setTag(holder);
            return holder;
        }

        public void bind(TrackViewHolder holder, int position) {
            // The item is read by the holder's current adapter position rather than the passed
            // position.
            TrackInfo trackInfo = (TrackInfo) tracks.get(holder.getAdapterPosition());
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.titleView.setText(trackInfo.title);
            holder.artistView.setText(trackInfo.artist);
            holder.albumView.setText(trackInfo.album);

            // Cover art is looked up from the track's file path; when none is found the cover view
            // is not loaded here.
            Uri artUri = AlbumArtLookup.getAlbumArtByPath(getContext(), trackInfo.fileName);

            // getContext() is null once the fragment is detached, so Glide is only started while
            // attached.
            if (artUri != null && getContext() != null) {
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.ic_music_placeholder);

                Glide.with(getContext())
                        .load(artUri)
                        .apply(options)
                        .into(holder.coverView);
            }

            // The click captures the holder, not a fixed index, so removal uses the row's position
            // at click time, which stays correct after earlier rows were moved or removed.
            holder.removeButton.setOnClickListener((view) -> removeTrack(holder,view));
        }

        private void removeTrack(TrackViewHolder holder, View view) {
            int position = holder.getAdapterPosition();
            // NO_POSITION means the row has no current adapter position, so there is nothing to
            // remove and the index is not used.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            tracks.remove(position);
            // Notifies through the outer trackAdapter field, which refers to this same adapter.
            trackAdapter.notifyItemRemoved(position);

            updateEmptyState();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((TrackViewHolder) holder, position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState();
    }

    /**
     * One picked track: fileName is used for the merge and the art lookup, and the three text
     * fields are shown in its row.
     */
    private static class TrackInfo {
        String fileName;
        String title;
        String album;
        String artist;
    }

    /**
     * A new task runs per apply click: onPreExecute shows the progress dialog and fixes the inputs
     * on the UI thread, doInBackground merges, and onPostExecute hands the result to the session.
     */
    private class MergeTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        private File outputFile;
        String[] filePaths; // To store actual file paths

        protected void onPreExecute() {
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

            // Paths are copied in list order, so the track ordering the user dragged into place is
            // the order passed to the merge.
            filePaths = new String[trackItems.size()];
            for(int i=0;i<trackItems.size();i++) {
                filePaths[i] = ((TrackInfo) trackItems.get(i)).fileName;
            }

            // Without an activity there is no cache directory to write to, so the task is
            // cancelled and outputFile stays null.
            if (getActivity() == null) {
                cancel(true);
            } else {
                // The output is the same cache path on every merge, and rec_vocal.wav is one of
                // the names AudioSession.deleteTempFile keeps.
                outputFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background thread so the merge does not hold up the UI while the
            // progress dialog shows.
            SPOperation.MergeAudios(filePaths, outputFile.getAbsolutePath(),false);
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // After switching the host to the editor, vocalFile is set and mixedFile cleared, so
            // AudioSession.getActiveFile now returns this merged file.
            listener.setTitle("FRAGMENT_TAG_EDITOR");
            AudioSession.getInstance().vocalFile = outputFile;
            AudioSession.getInstance().mixedFile = null;
            VoiceOverUtils.setRecordState(3);
            trackItems.clear();
        }
    }
}
