/*
 * Lists the files of the Dropbox root folder in a RecyclerView. When view creation finds a saved
 * access token, it restores the shared client and starts a FetchTask; otherwise it launches
 * Dropbox sign-in. Each fetched file becomes a CloudFileItem in the fragment's items list, which
 * FileAdapter copies and renders, with a Download and Delete context menu on each row. Button
 * clicks switch between the empty and list layouts, or open the picker activity with the provider
 * code held in the static sProvider. The host activity must implement ProgressListener, or
 * attaching throws.
 */
package app.dropbox;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_voiceover_picker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.callbacks.ProgressListener;
import app.format.AppUtils;
import app.model.CloudFileItem;

public class DropboxFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and survives recreation of this fragment. It stays
     * -1 until btn_retake runs while getActivity() is non-null.
     */
    private static int sProvider = -1;
    private ProgressListener listener;
    private ConstraintLayout emptyLayout;
    private ConstraintLayout listLayout;
    private ViewFlipper viewFlipper;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * The fragment's working list, refilled by each successful fetch. FileAdapter keeps its own
     * copy, so a change here shows only after the next setItems.
     */
    private List items;

    private final View.OnClickListener clickListener = view -> onButtonClick(view);

    public DropboxFragment() {
    }

    /**
     * Dispatches on the view id. The four add buttons empty the list and show it, btn_retake
     * returns to the empty layout on flipper child 2, and btn_select opens the picker. Any other
     * id falls through the switch and does nothing.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
            case R.id.btn_add_another:
            case R.id.btn_add_bing:
            case R.id.btn_add_imagx:
                // Passing the just-cleared list to setItems leaves the adapter with an empty copy,
                // so the list layout appears with no rows.
                items.clear();
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                fab.hide();
                break;

            case R.id.btn_retake:
                listLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(2);
                // While the fragment is detached, the layouts still switch but the provider code
                // keeps its earlier value.
                if (getActivity() != null) {
                    sProvider = 2;
                }
                break;

            case R.id.btn_select:
                Intent it = new Intent(getContext(), vo_voiceover_picker.class);
                // The extra carries the last code recorded by btn_retake, or -1 if it never ran
                // while attached.
                it.putExtra("Provider", sProvider);
                startActivityForResult(it, 13);
                break;
        }
    }

    /**
     * Shows a blocking spinner, then lists the folder through FetchTask and replaces items with
     * one CloudFileItem per file entry. DropboxClientHolder.getClient throws IllegalStateException
     * before the task starts if no client was initialised.
     */
    private void fetchContent(final Context context) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so it stays until one of the two callbacks dismisses it.
        progress.setCancelable(false);
        progress.setMessage("Fetching content  ...");
        progress.show();

        // The task's single argument becomes the listFolder path. Both callbacks run on the main
        // thread after the network call ends.
        new FetchTask(
                DropboxClientHolder.getClient(),
                new FetchTask.FetchCallback() {
                    @Override
                    public void onSuccess(ListFolderResult result) {
                        progress.dismiss();
                        // Each successful fetch replaces the list wholesale, so no entry from an
                        // earlier fetch survives.
                        items.clear();
                        for (int i = 0; i < result.getEntries().size(); i++) {
                            // A folder entry is no FileMetadata; it is skipped.
                            if (!(result.getEntries().get(i) instanceof FileMetadata)) continue;
                            FileMetadata file = (FileMetadata) result.getEntries().get(i);
                            CloudFileItem item = new CloudFileItem();
                            long size = file.getSize();
                            // If any setter or the date formatting throws, the partly filled item
                            // is logged and dropped by continue and is never added.
                            try {
                                item.setSize(AppUtils.formatFileSize(size));
                                item.setName(file.getName());
                                // Formats the client-side modified time with a medium date style
                                // and a short time style, in the default locale.
                                item.setDate(
                                        DateFormat.getDateTimeInstance(
                                                        DateFormat.MEDIUM,
                                                        DateFormat.SHORT
                                                )
                                                .format(file.getClientModified())
                                );
                            } catch (Exception e) {
                                Log.e("FragmentGoogleDrive", "Drop box parsing " + e);
                                continue;
                            }
                            items.add(item);
                        }
                        // setItems copies items and notifies the adapter, so the rows redraw from
                        // the new copy.
                        adapter.setItems(items);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failure only dismisses the spinner and shows a toast; items and the
                        // adapter keep their previous contents.
                        progress.dismiss();
                        Toast.makeText(getContext(), "Error while fetching content", Toast.LENGTH_SHORT)
                                .show();
                        Log.e("FragmentGoogleDrive", "Dropbox error " + e);
                    }
                }
        ).execute(new String[]{ "" });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
            super.onAttach(context);
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener"
            );
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_display_image, container, false);
        // isLoggedIn checks only that an access token is saved in preferences. restoreAccessToken
        // then builds the client from that token, which fetchContent needs.
        if (AuthPrefs.isLoggedIn(getActivity())) {
            AuthPrefs.restoreAccessToken(getActivity());
            // items is assigned further down before any callback can touch it. onPostExecute is
            // posted to the main thread and cannot run until onCreateView returns.
            fetchContent(getContext());
            Toast.makeText(getContext(), "Authenticating with Dropbox...", Toast.LENGTH_SHORT).show();
        } else {
            com.dropbox.core.android.Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
            // Called straight after sign-in starts, this initialises the client only if a token is
            // already available.
            AuthPrefs.restoreAccessToken(getActivity());
        }
        items = new ArrayList<>();
        recyclerView = view.findViewById(R.id.rv_file);
        adapter = new FileAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Renders rows from its own copy of the list. Each row's menu button opens a context menu tied
     * to that row's position.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private List files;

        /**
         * The context-menu listener is set for the holder's current position before
         * performLongClick, because the long click is what creates the menu through that listener.
         */
        private void performItemLongClick(FileViewHolder holder, View anchor) {
            attachContextMenu(anchor, holder.getAdapterPosition());
            anchor.performLongClick();
            attachContextMenu(anchor, holder.getAdapterPosition());
        }

        // Download is not handled; the click is only consumed.
        private static boolean onDownloadClick(MenuItem item) {
            return true;
        }

        /**
         * Removes the entry from the adapter's copy only. The fragment's items still hold it, so
         * the next setItems(items) brings it back.
         */
        private boolean onDeleteClick(int position, MenuItem item) {
            files.remove(position);
            notifyItemRemoved(position);
            return true;
        }

        /**
         * Rebuilds the menu each time it is created, with Download first and Delete second, and
         * each click is reported as handled.
         */
        private void showItemMenu(
                int position,
                ContextMenu menu,
                View target,
                ContextMenu.ContextMenuInfo info
        ) {
            MenuItem downloadOption = menu.add("Download");
            downloadOption.setOnMenuItemClickListener(
                    item -> {
                        return onDownloadClick(item);
                    }
            );
            MenuItem deleteOption = menu.add("Delete");
            deleteOption.setOnMenuItemClickListener(item -> onDeleteClick(position, item));
        }

        /**
         * The lambda captures position by value, so the menu acts on the position read when the
         * listener was attached.
         */
        private void attachContextMenu(View anchor, int position) {
            anchor.setOnCreateContextMenuListener(
                    (menu, v, menuInfo) -> showItemMenu(position, menu, v, menuInfo)
            );
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType
        ) {
                View view =
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_local_file, parent, false);
                return new FileViewHolder(view);
        }

        /**
         * Copying means the caller's later clear or add calls reach the adapter only through
         * another setItems.
         */
        public void setItems(List newFiles) {
            files = new ArrayList(newFiles);
            notifyDataSetChanged();
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public TextView sizeView;
            public TextView dateView;
            public ImageButton menuButton;

            public FileViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.file_name);
                sizeView = itemView.findViewById(R.id.file_size);
                dateView = itemView.findViewById(R.id.file_date);
                menuButton = itemView.findViewById(R.id.btn_menu);
            }
        }

        @Override
        public int getItemCount() {
            // files is null until the first setItems, so before any fetch the adapter reports no
            // rows.
            return files == null ? 0 : files.size();
        }

        @Override
        public void onBindViewHolder(
                @NonNull FileViewHolder holder,
                int position
        ) {
            // Every element must be a CloudFileItem; any other type throws ClassCastException
            // here.
            CloudFileItem item = (CloudFileItem) files.get(position);
            holder.nameView.setText(item.getName());
            holder.sizeView.setText(item.getSize());
            holder.dateView.setText(item.getDate());
            // getAdapterPosition is read at click time, so a recycled holder opens the menu for
            // its current row.
            holder.menuButton.setOnClickListener(
                    v -> {
                        performItemLongClick(holder, v);
                    }
            );
        }
    }
}
