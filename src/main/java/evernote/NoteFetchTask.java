/*
 * Runs one note-store query off the main thread and passes the result to a callback on the main
 * thread. doInBackground catches any exception into the error field instead of throwing it.
 * onPostExecute reads that field to choose onError or onSuccess, and AsyncTask runs it only after
 * doInBackground has returned.
 */
package evernote;

import android.content.Context;
import android.os.AsyncTask;

import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.notestore.NoteList;

/**
 * Lists the user's notes through the Evernote note store in the background, then reports them or
 * the error on the main thread (the pattern of app.dropbox.FetchTask).
 */
public class NoteFetchTask extends AsyncTask<String, Void, NoteList> {

    /** Up to this many notes are listed. */
    private static final int MAX_NOTES = 100;

    private final EvernoteNoteStoreClient client;
    private final FetchCallback callback;
    private Exception error;

    public interface FetchCallback {
        void onSuccess(NoteList noteList);

        void onError(Exception exception);
    }

    /**
     * The context is accepted but never stored.
     */
    public NoteFetchTask(Context context, EvernoteNoteStoreClient client, FetchCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected NoteList doInBackground(String... params) {
        try {
            // The first argument is always 0 and the second is MAX_NOTES; the strings passed to
            // execute are never read.
            return client.findNotes(0, MAX_NOTES);
        } catch (Exception e) {
            // On failure the result is null, so onSuccess is never called with a null list caused
            // by an exception.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(NoteList noteList) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(noteList);
        }
    }
}
