/*
 * Runs one Dropbox listFolder call off the main thread and reports the outcome through
 * FetchCallback. doInBackground hands its arguments to fetchFolder, which uses only params[0],
 * stores any DbxException in error and returns null. onPostExecute, on the main thread, passes the
 * result to deliverResult, which calls onError when error is set and onSuccess otherwise.
 */
package app.dropbox;

import com.dropbox.core.v2.files.ListFolderResult;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class FetchTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 client;
    private final FetchCallback callback;
    /**
     * Written on the worker thread and read only after the task has finished, in deliverResult.
     */
    private Exception error;

    public interface FetchCallback {

        void onSuccess(ListFolderResult result);

        void onError(Exception err);
    }

    public FetchTask(DbxClientV2 client, FetchCallback callback) {
        this.client   = client;
        this.callback = callback;
    }

    protected ListFolderResult fetchFolder(String... params) {
        try {
            return client.files().listFolder(params[0]);
        } catch (DbxException ex) {
            this.error = ex;
            return null;
        }
    }

    protected void deliverResult(ListFolderResult result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        return fetchFolder(params);
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        deliverResult(result);
    }
}
