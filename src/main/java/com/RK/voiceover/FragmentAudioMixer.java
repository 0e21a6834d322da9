/*
 * Lets the user pick up to two audio tracks, shows them in a list that can be reordered by
 * dragging, and mixes them into a WAV file in the cache directory that is then handed to the
 * editor. Each pick comes back through onActivityResult, which appends an AudioDetails to one
 * shared list. The adapter, the drag callback and the clear buttons all edit that same list in
 * place, so the on-screen order is the order of the mix inputs. The done button runs
 * BackgroundTask, which copies the file names, calls SPOperation.AudioMixFull off the main thread,
 * points EditorSettings at the result and asks the host to show the editor fragment.
 */
package com.RK.voiceover;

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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import app.format.AlbumArtLookup;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentAudioMixer extends Fragment {
    public static String TAG = "MIX_AUDIO";

    /**
     * Shared by reference with ReorderAdapter, the drag callback and BackgroundTask; it holds at
     * most two entries, because select_audio refuses to open the picker once two are present.
     */
    private List<AudioDetails> mListAudioDetails = new ArrayList<>();
    private RecyclerView rvReorder;
    private ReorderAdapter reorderAdapter;
    private ConstraintLayout mergeInfo;
    /**
     * Host activity, set in onAttach; BackgroundTask uses it to switch to the editor fragment.
     */
    private FragmentInteractionInterface mListener;


    public FragmentAudioMixer() {
        // Required empty public constructor
    }

    public static FragmentAudioMixer newInstance() {
        return new FragmentAudioMixer();
    }

    /**
     * One click handler for the three buttons wired in onCreateView, chosen by view id.
     */
    private View.OnClickListener handleClick = view -> {
        switch (view.getId()) {
            case R.id.home:
                // Leaving empties the list, turns LantaZo mode off, sets session state 0 and
                // disables editor recovery before the host activity finishes.
                mListAudioDetails.clear();
                LantaZoSettings.mLantaZoOn = false;
                VoiceOverUtils.setVOSessionState(0);
                VoiceOverUtils.setEditorRecovery(getActivity(), false);
                getActivity().finish();
                break;
            case R.id.select_audio:
                // Caps the selection at two, matching the two inputs BackgroundTask passes to the
                // mixer.
                if(mListAudioDetails.size() >= 2)
                {
                    Toast.makeText(getActivity(), "2 tracks can be mixed at time!",Toast.LENGTH_SHORT).show();
                    return;
                }
                try
                {
                    Intent browserActivity = new Intent(getContext(), vo_track_selection.class);
                    // TRACK_ID is the 1-based slot being filled: 1 when the list is empty, 2 when
                    // one track is already chosen.
                    browserActivity.putExtra("TRACK_ID", mListAudioDetails.size() + 1);
                    browserActivity.putExtra("TITLE", "Select audio file");
                    browserActivity.putExtra("DETAIL", "Select audio for merging ...");
                    // Request code 12 is the code onActivityResult checks for.
                    startActivityForResult(browserActivity, 12);
                } catch (Exception e) {
                    Log.e(TAG,"Couldn't start recorder background picker " + e);
                }
                break;
            case R.id.audio_merger_done:

                // Since the cap above keeps the list at two or fewer, this branch proceeds only
                // with exactly two tracks, which is what doInBackground needs for indices 0 and 1.
                if (mListAudioDetails.size() < 2) {
                    Notification.newInstance("Select minimum 2 tracks for mixing")
                            .show(getActivity().getSupportFragmentManager(), "Notification");
                }
                else {
                    new BackgroundTask().execute();
                }
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mix_audio, container, false);

        v.findViewById(R.id.home).setOnClickListener(handleClick);
        v.findViewById(R.id.audio_merger_done).setOnClickListener(handleClick);
        v.findViewById(R.id.select_audio).setOnClickListener(handleClick);

        rvReorder = v.findViewById(R.id.rvReorder);
        mergeInfo = v.findViewById(R.id.audiomergeInfo);
        // Cleared on every view creation so a recreated view starts with no tracks; the adapter
        // gets this same list object.
        mListAudioDetails.clear();
        reorderAdapter = new ReorderAdapter(mListAudioDetails);
        rvReorder.setLayoutManager(new LinearLayoutManager(getContext()));
        rvReorder.setHasFixedSize(true);
        rvReorder.setAdapter(reorderAdapter);

        // Drag-only reordering: onMove swaps the entries in the shared list and notifies the
        // adapter, so the mixer later receives the tracks in the order shown.
        ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Each callback swaps two positions; a longer drag arrives as a series of such
                // swaps that carry the item along step by step.
                Collections.swap(mListAudioDetails,viewHolder.getAdapterPosition(),target.getAdapterPosition());
                reorderAdapter.notifyItemMoved(viewHolder.getAdapterPosition(),target.getAdapterPosition());
                return true;
            }

            // getMovementFlags never enables swiping, so this is left empty.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int swipeFlags = 0;
                // Dragging is allowed in all four directions and the swipe flags are zero.
                final int dragFlags =  ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,swipeFlags|dragFlags);
            }
        };

        ItemTouchHelper ith = new ItemTouchHelper(_ithCallback);
        ith.attachToRecyclerView(rvReorder);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement FragmentInteractionInterface; any other host makes attaching
        // fail with a RuntimeException.
        if (context instanceof com.RK.voiceover.voInterface.FragmentInteractionInterface) {
            mListener = (com.RK.voiceover.voInterface.FragmentInteractionInterface) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on resume so the placeholder or the list matches the current number of tracks.
        updateMergeUI();
    }

    /**
     * Shows the audiomergeInfo placeholder when no track is chosen and the list otherwise; it is
     * called after every addition and removal.
     */
    private void updateMergeUI() {
        if(mListAudioDetails.size()>0) {
            mergeInfo.setVisibility(View.GONE);
            rvReorder.setVisibility(View.VISIBLE);
        }
        else {
            mergeInfo.setVisibility(View.VISIBLE);
            rvReorder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the picker with RESULT_OK are used; a cancelled pick adds nothing.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {

            String mediaTitle = data.getStringExtra("Title");
            String mediaAlbum = data.getStringExtra("Album");
            String mediaArtist = data.getStringExtra("Artist");
            String fileName = data.getStringExtra("FileName");
            AudioDetails details = new AudioDetails();
            details.title = mediaTitle;
            details.album = mediaAlbum;
            details.artist = mediaArtist;
            details.filename = fileName;
            // Appended at the end, so the first pick is the first mixer input until the user drags
            // it.
            mListAudioDetails.add(details);
            reorderAdapter.notifyDataSetChanged();
            updateMergeUI();
        }
    }

    /**
     * Metadata returned by the picker; filename is the path used both for the album-art lookup and
     * as a mixer input.
     */
    private static class AudioDetails
    {
        String title;
        String artist;
        String album;
        String filename;
    }

    public class ReorderAdapter  extends RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder> {

        private List<AudioDetails> listAudioDetail;

        /**
         * Keeps a reference to the fragment's list, so picks appended by onActivityResult show up
         * after notifyDataSetChanged.
         */
        ReorderAdapter(List<AudioDetails> list)
        {
            listAudioDetail = list;
        }

        @NonNull
        @Override
        public ReorderAdapter.ReorderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_audio_merge, parent, false);

            ReorderAdapter.ReorderViewHolder holder = new ReorderAdapter.ReorderViewHolder(view);
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ReorderAdapter.ReorderViewHolder holder, int position) {

            AudioDetails details = listAudioDetail.get(holder.getAdapterPosition());
            holder.trackDetails.setVisibility(View.VISIBLE);
            holder.title.setText(details.title);
            holder.artist.setText(details.artist);
            holder.album.setText(details.album);

            // The art is looked up from the file path; when no URI is found or the fragment is
            // detached, Glide is not called.
            Uri uri = AlbumArtLookup.getAlbumArtByPath(getContext(), details.filename);

            if (uri != null && getContext() != null) {
                //requets options
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop().placeholder(R.drawable.general_albumart);

                Glide.with(getContext()).load(uri).apply(requestOptions).into(holder.albumart);
            }

            // The position is read when the click happens rather than at bind time, because a drag
            // may have moved the row since then; NO_POSITION means the row is already gone.
            holder.clear.setOnClickListener(view ->
            {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Removing from the shared list also drops the track from the next mix and frees a
                // slot for select_audio.
                listAudioDetail.remove(pos);
                reorderAdapter.notifyItemRemoved(pos);
                updateMergeUI();
            });

        }

        @Override
        public int getItemCount() {
            return listAudioDetail.size();
        }

        class ReorderViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView album;
            TextView artist;
            ImageButton clear;
            ImageView albumart;
            ConstraintLayout trackDetails;

            ReorderViewHolder(View itemView)
            {
                super(itemView);
                title = itemView.findViewById(R.id.vo_title);
                album = itemView.findViewById(R.id.vo_album);
                artist = itemView.findViewById(R.id.vo_artist);
                clear = itemView.findViewById(R.id.clear_selection);
                albumart = itemView.findViewById(R.id.vo_album_art);
                trackDetails = itemView.findViewById(R.id.trackdetails);
            }
        }
    }

    /**
     * Runs the mix in three steps: onPreExecute on the main thread captures the file names and
     * paths, doInBackground mixes, and onPostExecute switches to the editor.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created from the current activity when the task object is built on the main thread.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        private File editorFile;
        private String cacheDirPath;
        String inputFiles[];

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            dialog.show();

            // Copies the file names into an array so the worker thread reads a snapshot instead of
            // the shared list.
            inputFiles = new String[mListAudioDetails.size()];
            for(int index = 0 ; index < mListAudioDetails.size();index++)
            {
                inputFiles[index] = mListAudioDetails.get(index).filename;
            }

            // Without an activity there is no cache directory, so the task is cancelled; a
            // cancelled AsyncTask gets onCancelled instead of onPostExecute.
            if(getActivity() == null) {
                cancel(true);
                return;
            }

            // The output name rec_vocal.wav is fixed, so each mix overwrites the previous one; the
            // same File becomes the editor's input afterwards.
            editorFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
            cacheDirPath = getActivity().getCacheDir().getAbsolutePath();
        }

        @Override
        protected void onPostExecute(Void result) {

            if(dialog.isShowing()) {
                dialog.dismiss();
            }

            // Loads the editor, gives EditorSettings the mixed file as input with no output, sets
            // session state 3 and empties the track list for the next visit.
            mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
            EditorSettings.getInstance().mEditorInput = editorFile;
            EditorSettings.getInstance().mEditorOutput = null;
            VoiceOverUtils.setVOSessionState(3);
            mListAudioDetails.clear();
        }

        /**
         * Runs on a worker thread and reads only the first two entries of the snapshot, which the
         * size check in handleClick guarantees exist.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Arguments are: first track, second track (in list order after dragging), output
            // path, cache directory path, then volumes and sync factors from LantaZoSettings.
            SPOperation.AudioMixFull(
                    inputFiles[0],
                    inputFiles[1],
                    editorFile.getAbsolutePath(),
                    cacheDirPath,
                    LantaZoSettings.mVocalVolume,
                    LantaZoSettings.mLantaZoVolume,
                    LantaZoSettings.mMasterSyncFactor,
                    LantaZoSettings.mSyncFactor, false);
            return null;
        }
    }
}
