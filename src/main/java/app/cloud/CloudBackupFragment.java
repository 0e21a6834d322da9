/*
 * Lets the user pick Google Drive, Evernote or Dropbox, sign in to it, list Dropbox files or
 * Evernote notes, and upload, download and delete Dropbox files. Clicks on the provider cards, the
 * back buttons and the upload button all go to providerClickListener. It swaps the selection
 * layout for the login layout, flips to the provider's page and records the choice in the static
 * selectedProvider (0 Drive, 1 Evernote, 2 Dropbox). Each fetch fills the fragment's items list
 * and hands a copy to FileListAdapter, whose row menus call back into the fragment's Dropbox
 * helpers. Those helpers run on a background thread through callDropbox, then list the folder
 * again on the main thread.
 */
package app.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;

import com.dropbox.core.android.Auth;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_voiceover_picker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import app.dropbox.AuthPrefs;
import app.dropbox.DropboxClientHolder;
import app.dropbox.FetchTask;
import app.voiceover.StorageDirectories;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.evernote.client.android.EvernoteSession;
import evernote.NoteFetchTask;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import app.format.AppUtils;

import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.callbacks.ProgressListener;

import app.model.CloudFileItem;

import com.evernote.edam.type.Note;
import com.evernote.edam.notestore.NoteList;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;

import com.google.android.gms.tasks.Task;

public class CloudBackupFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of the fragment; it stays -1 until a provider card
     * is clicked. The upload intent reads it, and the row menu actions act only when it is 2.
     */
    private static int selectedProvider = -1;
    /**
     * Set in onAttach from the host activity, which has to implement ProgressListener.
     */
    private ProgressListener listener;
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The fragment's own rows; each fetch clears and refills it. The adapter only ever holds a
     * copy, so a change here shows only after setItems.
     */
    private List items;
    /**
     * One listener for every clickable on the provider screen, dispatched on view id; the upload
     * button is tested first and everything else goes through the switch.
     */
    private final View.OnClickListener providerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id != R.id.cloud_upload_fab) {
                switch (id) {
                    // back to the provider selection
                    case R.id.back_from_drive:
                    case R.id.back_from_evernote:
                    case R.id.back_from_dropbox:
                    case R.id.back_to_providers:
                        // Clearing the list and pushing it to the adapter empties the rows, so the
                        // next provider does not show the previous one's files.
                        CloudBackupFragment.this.items.clear();
                        CloudBackupFragment.this.adapter.setItems(CloudBackupFragment.this.items);
                        CloudBackupFragment.this.adapter.notifyDataSetChanged();
                        // Back to the provider cards, with the upload button hidden until a
                        // provider is opened again.
                        CloudBackupFragment.this.loginLayout.setVisibility(8);
                        CloudBackupFragment.this.selectionLayout.setVisibility(0);
                        CloudBackupFragment.this.fab.hide();
                        break;
                    default:
                        switch (id) {
                            // Flipper child 0 is the Drive page; Drive sign-in is launched, and
                            // the upload button is not shown for Drive.
                            case R.id.fileProviderDrive /*2131362417*/:
                                CloudBackupFragment.this.selectionLayout.setVisibility(8);
                                CloudBackupFragment.this.loginLayout.setVisibility(0);
                                CloudBackupFragment.this.viewFlipper.setDisplayedChild(0);
                                // Without an attached activity the layouts have already switched,
                                // but nothing is started and selectedProvider keeps its previous
                                // value.
                                if (CloudBackupFragment.this.getActivity() != null) {
                                    CloudBackupFragment.this.startGoogleSignIn(CloudBackupFragment.this.getActivity());
                                    CloudBackupFragment.selectedProvider = 0;
                                    break;
                                } else {
                                    return;
                                }
                            case R.id.fileProviderDropBox /*2131362418*/:
                                CloudBackupFragment.this.selectionLayout.setVisibility(8);
                                CloudBackupFragment.this.loginLayout.setVisibility(0);
                                // Flipper child 2 is the Dropbox page.
                                CloudBackupFragment.this.viewFlipper.setDisplayedChild(2);
                                if (CloudBackupFragment.this.getActivity() != null) {
                                    // Without a stored login, the OAuth flow starts and no listing
                                    // is fetched here. With one, restoreAccessToken runs before
                                    // the folder is listed and the upload button is shown.
                                    if (!AuthPrefs.isLoggedIn(CloudBackupFragment.this.getActivity())) {
                                        Auth.startOAuth2Authentication(CloudBackupFragment.this.getActivity(), "YOUR_DROPBOX_APP_KEY");
                                        AuthPrefs.restoreAccessToken(CloudBackupFragment.this.getActivity());
                                    } else {
                                        AuthPrefs.restoreAccessToken(CloudBackupFragment.this.getActivity());
                                        CloudBackupFragment.this.fetchDropboxFiles(CloudBackupFragment.this.getContext());
                                        CloudBackupFragment.this.fab.show();
                                        Toast.makeText(CloudBackupFragment.this.getContext(), "Authenticating with Dropbox...", 0).show();
                                    }
                                    CloudBackupFragment.selectedProvider = 2;
                                    break;
                                } else {
                                    return;
                                }
                            case R.id.fileProviderEvernote /*2131362419*/:
                                CloudBackupFragment.this.selectionLayout.setVisibility(8);
                                CloudBackupFragment.this.loginLayout.setVisibility(0);
                                // Flipper child 1 is the Evernote page.
                                CloudBackupFragment.this.viewFlipper.setDisplayedChild(1);
                                if (CloudBackupFragment.this.getActivity() != null) {
                                    // Authentication starts only for a session that exists and is
                                    // not logged in; in every other case the notes are listed
                                    // straight away.
                                    if (EvernoteSession.getInstance() != null && !EvernoteSession.getInstance().isLoggedIn()) {
                                        Toast.makeText(CloudBackupFragment.this.getContext(), "Authenticating with Evernote...", 0).show();
                                        EvernoteSession.getInstance().authenticate(CloudBackupFragment.this.getActivity());
                                    } else {
                                        CloudBackupFragment.this.fab.show();
                                        CloudBackupFragment.this.fetchEvernoteFiles(CloudBackupFragment.this.getActivity());
                                    }
                                    CloudBackupFragment.selectedProvider = 1;
                                    break;
                                } else {
                                    return;
                                }
                        }
                }
            } else {
                // The upload button opens the recording picker and passes the current provider
                // code; the pick comes back to onActivityResult.
                Intent i = new Intent(CloudBackupFragment.this.getContext(), vo_voiceover_picker.class);
                i.putExtra("Provider", CloudBackupFragment.selectedProvider);
                CloudBackupFragment.this.startActivityForResult(i, 13);
            }
        }
    };
    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires. Drive sign-in results arrive at onSignInResult.
     */
    ActivityResultLauncher signInLauncher = registerForActivityResult(new StartActivityForResult(), result -> onSignInResult((ActivityResult) result));
    private ConstraintLayout selectionLayout;
    private ConstraintLayout loginLayout;
    private FloatingActionButton fab;
    /**
     * Built in onCreateView. It asks for saved passwords and for Google ID tokens from accounts
     * already authorized.
     */
    private BeginSignInRequest credentialRequest;
    private SignInClient credentialsClient;
    private ViewFlipper viewFlipper;
    /**
     * Starts one-tap sign-in. Success and failure are delivered on the activity to
     * DriveSuccessListener and DriveFailureListener; requireActivity throws if the fragment is
     * detached.
     */
    private final View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CloudBackupFragment.this.credentialsClient.beginSignIn(CloudBackupFragment.this.credentialRequest).addOnSuccessListener(CloudBackupFragment.this.requireActivity(), new DriveSuccessListener(CloudBackupFragment.this)).addOnFailureListener(CloudBackupFragment.this.requireActivity(), new DriveFailureListener(CloudBackupFragment.this));
        }
    };

    /**
     * getResult with ApiException rethrows a failed sign-in as that exception, so the catch logs
     * its status code and reports the user as not signed in.
     */
    private void handleSignInResult(Task task) {
        try {
            GoogleSignInAccount account = (GoogleSignInAccount) task.getResult(ApiException.class);
            Toast.makeText(getContext(), "User signed in ...", 0).show();
        } catch (ApiException e) {
            Log.w("FragmentGoogleDrive", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(getContext(), "User not signed in ...", 0).show();
        }
    }

    private void onSignInResult(ActivityResult result) {
        // -1 is Activity.RESULT_OK
        if (result.getResultCode() == -1) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.getData()));
        }
    }

    /**
     * Shows a non-cancelable progress dialog while FetchTask lists the Dropbox folder, then
     * rebuilds items from the file entries. The dialog is dismissed on both success and error.
     */
    private void fetchDropboxFiles(final Context context) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(0);
        dialog.setCancelable(false);
        dialog.setMessage("Fetching content  ...");
        dialog.show();
        new FetchTask(DropboxClientHolder.getClient(), new FetchTask.FetchCallback() {
            @Override
            public void onSuccess(ListFolderResult result) {
                ListFolderResult listResult = result;
                dialog.dismiss();
                CloudBackupFragment.this.items.clear();
                for (int i = 0; i < listResult.getEntries().size(); i++) {
                    // Folder entries and other non-file entries are skipped, so only files get
                    // rows.
                    if (!(listResult.getEntries().get(i) instanceof FileMetadata)) continue;
                    FileMetadata metadata = (FileMetadata) listResult.getEntries().get(i);
                    CloudFileItem item = new CloudFileItem();
                    long size = metadata.getSize();
                    // A failure while formatting one entry is logged and only that entry is left
                    // out; the loop goes on with the rest.
                    try {
                        item.setSize(AppUtils.formatFileSize(size));
                        item.setName(metadata.getName());
                        // Uses the client-side modified time, formatted for the device's default
                        // locale.
                        item.setDate(DateFormat.getDateTimeInstance(2, 3).format(metadata.getClientModified()));
                        CloudBackupFragment.this.items.add(item);
                    } catch (Exception exception) {
                        Log.e("FragmentGoogleDrive", "Drop box parsing " + exception);
                    }
                }
                // setItems copies the list and notifies the adapter itself.
                CloudBackupFragment.this.adapter.setItems(CloudBackupFragment.this.items);
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Toast.makeText(CloudBackupFragment.this.getContext(), "Error while fetching content", 0).show();
                Log.e("FragmentGoogleDrive", "Dropbox error " + e);
            }
        }).execute(new String[]{""});
    }

    /**
     * Same pattern as fetchDropboxFiles, but for notes: each note becomes a row with its title and
     * GUID, and with empty size and date.
     */
    private void fetchEvernoteFiles(Context context) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(0);
        dialog.setCancelable(false);
        dialog.setMessage("Fetching content ...");
        dialog.show();
        new NoteFetchTask(getContext(), EvernoteNoteStoreClient.get(), new NoteFetchTask.FetchCallback() {
            @Override
            public void onSuccess(NoteList noteList) {
                CloudBackupFragment.this.items.clear();
                for (Note note : (List<Note>) noteList.getNotes()) {
                    CloudFileItem item = new CloudFileItem();
                    item.setName(note.getTitle());
                    // The GUID is kept as the row id; Dropbox rows carry no id and are addressed
                    // by name.
                    item.setId(note.getGuid());
                    item.setSize("");
                    item.setDate("");
                    CloudBackupFragment.this.items.add(item);
                }
                CloudBackupFragment.this.adapter.setItems(CloudBackupFragment.this.items);
                // Here the dialog closes after the rows are set, while the Dropbox path closes it
                // before building them.
                dialog.dismiss();
            }

            @Override
            public void onError(Exception exception) {
                dialog.dismiss();
                Toast.makeText(CloudBackupFragment.this.getContext(), "Error while fetching content", 0).show();
                Log.e("FragmentGoogleDrive", "Evernote error " + exception);
            }
        }).execute(new String[]{""});
    }

    /**
     * Requests only the drive.appdata scope; the sign-in result comes back through signInLauncher.
     */
    private void startGoogleSignIn(Activity activity) {
        if (activity == null) {
            return;
        }
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build());
        Toast.makeText(getContext(), "Authenticating with Drive ...", 0).show();
        signInLauncher.launch(signInClient.getSignInIntent());
    }

    /**
     * Request code 13 brings back the recording chosen in vo_voiceover_picker ("FileName") and the
     * provider it is for; a recording for Dropbox is uploaded to its backup folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries data is handled; a cancelled picker and other
        // request codes stop here.
        if (requestCode != 13 || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final File file = new File(data.getStringExtra("FileName"));
        // The provider comes from the returned intent, not from selectedProvider; nothing is done
        // for other providers.
        if (data.getIntExtra("Provider", -1) == 2) {
            callDropbox("Uploaded " + file.getName(), client -> {
                // try-with-resources closes the stream once the upload finishes or throws. An
                // exception then reaches the catch in callDropbox.
                try (InputStream in = new FileInputStream(file)) {
                    // OVERWRITE replaces a Dropbox file of the same name instead of failing. The
                    // path is the bare file name under the root.
                    client.files().uploadBuilder("/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                }
            });
        }
    }

    /** Downloads a file of the Dropbox backup folder into the recordings folder. */
    private void downloadFromDropbox(final String name) {
        // FileOutputStream replaces any local file of the same name in the recordings folder.
        final File target = new File(StorageDirectories.getInstance().getAudioDir(getContext()), name);
        callDropbox("Downloaded " + name, client -> {
            try (OutputStream out = new FileOutputStream(target)) {
                client.files().download("/" + name).download(out);
            }
        });
    }

    /** Deletes a file of the Dropbox backup folder. */
    private void deleteFromDropbox(final String name) {
        callDropbox("Deleted " + name, client -> client.files().deleteV2("/" + name));
    }

    /** A call on the Dropbox client, made off the main thread. */
    private interface DropboxCall {
        /**
         * Any exception thrown here is caught by callDropbox and turned into an error toast.
         */
        void run(DbxClientV2 client) throws Exception;
    }

    /**
     * Makes the call with the shared Dropbox client on a background thread. Back on the main thread
     * it shows the message, or an error toast, and lists the backup folder again.
     */
    private void callDropbox(final String done, final DropboxCall call) {
        // The context is taken now, on the main thread, so the toast can still show if the
        // fragment detaches meanwhile. A fragment with no context makes no call.
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Posts back to the main looper, because toasts and the adapter must be touched on the UI
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Starts as the success text and is replaced only if the call throws.
            String message = done;
            try {
                call.run(DropboxClientHolder.getClient());
            } catch (Exception e) {
                Log.e("FragmentGoogleDrive", "Dropbox error " + e);
                message = "Error while transferring content";
            }
            // Copied into a final local because the posted lambda can only capture effectively
            // final values.
            final String shown = message;
            main.post(() -> {
                Toast.makeText(context, shown, Toast.LENGTH_SHORT).show();
                // The listing is refreshed only while the fragment is still added, since
                // fetchDropboxFiles shows a dialog and updates the adapter.
                if (isAdded()) {
                    fetchDropboxFiles(context);
                }
            });
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement ProgressListener makes attach throw.
        if (context instanceof ProgressListener) {
            this.listener = (ProgressListener) context;
            super.onAttach(context);
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_backup, container, false);
        SignInButton signInButton = (SignInButton) view.findViewById(R.id.signInButton);
        signInButton.setSize(1);
        view.findViewById(R.id.signInButton).setOnClickListener(this.signInClickListener);
        // Identity sign-in client bound to the activity; signInClickListener uses it.
        this.credentialsClient = Identity.getSignInClient(requireActivity());
        // Filtering by authorized accounts limits ID-token offers to accounts already used with
        // this app. Auto-select lets a single matching credential sign in without a chooser.
        this.credentialRequest = BeginSignInRequest.builder().setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder().setSupported(true).build()).setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true).setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").setFilterByAuthorizedAccounts(true).build()).setAutoSelectEnabled(true).build();
        // items is created here, so it exists only once the view is made; every click and fetch
        // that uses it comes later.
        this.items = new ArrayList();
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.adapter = new FileListAdapter();
        LinearLayoutManager lay = new LinearLayoutManager(getActivity());
        lay.setOrientation(1);
        this.recyclerView.setLayoutManager(lay);
        this.recyclerView.setAdapter(this.adapter);
        // The provider choice, the login pages and the upload button, all handled by
        // providerClickListener.
        this.selectionLayout = (ConstraintLayout) view.findViewById(R.id.cloud_provider_selection);
        this.loginLayout = (ConstraintLayout) view.findViewById(R.id.cloud_login);
        this.viewFlipper = (ViewFlipper) view.findViewById(R.id.cloud_provider_flipper);
        this.fab = (FloatingActionButton) view.findViewById(R.id.cloud_upload_fab);
        for (int id : new int[]{R.id.fileProviderDrive, R.id.fileProviderEvernote, R.id.fileProviderDropBox,
                R.id.back_from_drive, R.id.back_from_evernote, R.id.back_from_dropbox, R.id.back_to_providers,
                R.id.cloud_upload_fab}) {
            view.findViewById(id).setOnClickListener(this.providerClickListener);
        }
        return view;
    }

    /**
     * Inner, non-static adapter, so its row menus can call the fragment's Dropbox helpers and read
     * selectedProvider. It keeps its own copy of the rows, apart from the fragment's items.
     */
    public class FileListAdapter extends RecyclerView.Adapter {
        /**
         * Null until the first setItems; getItemCount treats that as zero rows.
         */
        private List items;

        public FileListAdapter() {
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_file_row, parent, false);
            return new FileViewHolder(view);
        }

        public void setItems(List items2) {
            // Because of the copy, removing a row here leaves the caller's list untouched.
            this.items = new ArrayList(items2);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            List list = this.items;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FileViewHolder holder1 = (FileViewHolder) holder;
            // position indexes the adapter's copy, the same list that getItemCount counts.
            CloudFileItem item = (CloudFileItem) this.items.get(position);
            holder1.titleText.setText(item.getName());
            holder1.subtitleText.setText(item.getSize());
            holder1.dateText.setText(item.getDate());
            // The menu button, not a real long press, opens the row's context menu. A new listener
            // is set at each bind, so a recycled row gets the holder it is now bound to.
            holder1.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileListAdapter.this.onItemLongClick(holder1, view);
                }
            });
        }

        private void onItemLongClick(FileViewHolder holder, View v) {
            // the menu is attached before the long click that shows it, so the first tap shows it
            attachContextMenu(v, holder.getAdapterPosition());
            v.performLongClick();
            // The position is read from the holder at click time rather than at bind, so a row
            // shifted by an earlier delete still maps to its current index.
            attachContextMenu(v, holder.getAdapterPosition());
        }

        /**
         * The listener captures the position as it is now, and onCreateContextMenu hands it on to
         * both menu items.
         */
        private void attachContextMenu(View view, final int position) {
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    FileListAdapter.this.onCreateContextMenu(position, menu, v, menuInfo);
                }
            });
        }

        /**
         * Builds a two-item menu. Each item passes the captured position to its handler, which
         * returns true to mark the click as consumed.
         */
        private void onCreateContextMenu(final int position, ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menu.add("Download").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return FileListAdapter.this.onDownloadClick(position, item);
                }
            });
            menu.add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return FileListAdapter.this.onDeleteClick(position, item);
                }
            });
        }

        /** With Dropbox, the row's file is downloaded into the recordings folder. */
        private boolean onDownloadClick(int position, MenuItem item) {
            int i = CloudBackupFragment.selectedProvider;
            if (i == 2) {
                // Only Dropbox rows act here; Drive and Evernote selections make this a no-op.
                CloudBackupFragment.this.downloadFromDropbox(((CloudFileItem) this.items.get(position)).getName());
            }
            return true;
        }

        /**
         * Removes the row only from the adapter's copy; the fragment's items list keeps it. With
         * Dropbox the file is deleted from the backup folder too, and the folder is listed again.
         */
        private boolean onDeleteClick(int position, MenuItem item) {
            int i = CloudBackupFragment.selectedProvider;
            if (i == 2) {
                CloudBackupFragment.this.deleteFromDropbox(((CloudFileItem) this.items.get(position)).getName());
            }
            this.items.remove(position);
            // notifyItemRemoved animates just the one row. With Dropbox, the listing that follows
            // the delete replaces the rows again.
            notifyItemRemoved(position);
            return true;
        }

        /**
         * Holds a row's views, looked up once when the row is created, so a bind only sets text
         * and the menu listener.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {
            public ImageButton menuButton;
            public TextView subtitleText;
            public TextView titleText;
            public TextView dateText;

            public FileViewHolder(View view) {
                super(view);
                this.titleText = (TextView) view.findViewById(R.id.fileNameText);
                this.subtitleText = (TextView) view.findViewById(R.id.sizeText);
                this.dateText = (TextView) view.findViewById(R.id.dateText);
                this.menuButton = (ImageButton) view.findViewById(R.id.btnMenu);
            }
        }
    }
}
