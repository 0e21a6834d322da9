/*
 * Downloads an HTTPS resource from the Uri input to the Output path in 4096-byte chunks, and
 * returns the caller's ID in the result. A missing Uri or Output, or an exception while connecting
 * or copying, gives failure. Success carries Status -1 and the ID. The copy loop does not check
 * for cancellation, so it runs until the stream ends.
 */
package com.RK.voiceover.symphony;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadSymphony extends Worker {
    public DownloadSymphony(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String uri = getInputData().getString("Uri");
        String outputPath = getInputData().getString("Output");
        // Defaults to -1 when no ID is given, and is only echoed back so the caller can tell which
        // download finished.
        final int id = getInputData().getInt("ID", -1);
        if (outputPath == null || uri == null) {
            return ListenableWorker.Result.failure();
        }
        try {
            URL url = new URL(uri);
            // A URL that is not https fails this cast, and the work ends in failure.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            // a non-200 response is only logged; the body is still saved
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("DownloadSymphony", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            // download the file
            InputStream input = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(outputPath);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            // Exceptions while closing are swallowed, so once the copy finishes the work reports
            // success even if a close fails.
            try {
                outputStream.close();
                input.close();
                connection.disconnect();
            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        androidx.work.Data.Builder outputData =
                new androidx.work.Data.Builder().putInt("Status", -1).putInt("ID", id);
        return ListenableWorker.Result.success(outputData.build());
    }
}
