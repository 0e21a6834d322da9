/*
 * Streams an HTTPS resource named by the Uri input into the file at the Output path, in 4096-byte
 * chunks. A missing Uri or Output, or any exception while connecting, reading or writing, gives a
 * failure result. Otherwise the result is success, with Status -1 in its output data.
 */
package com.RK.voiceover.searchMedia.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadMovie extends Worker {
    private String outputPath;
    OutputStream outputStream;

    public DownloadMovie(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String uri = getInputData().getString("Uri");
        outputPath = getInputData().getString("Output");
        getInputData().getLong("videoSize", -1);
        if (outputPath == null || uri == null) {
            return ListenableWorker.Result.failure();
        }

        try {
            URL url = new URL(uri);
            // A URL that is not https opens a connection of another type, so the cast throws and
            // the work ends in failure.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            // a non-200 response is only logged; the body is still saved
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("DownloadMovie", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            // download the file
            InputStream input = connection.getInputStream();
            outputStream = new FileOutputStream(outputPath);

            byte data[] = new byte[4096];
            int count;
            // Each chunk is written before cancellation is checked, so at most one chunk lands
            // after a stop request.
            while ((count = input.read(data)) != -1) {
                outputStream.write(data, 0, count);
                // When WorkManager stops the work, the partial file is closed and deleted and the
                // loop exits. The code after the loop still runs, so a stopped download also
                // returns success.
                if (isStopped()) {
                    outputStream.close();
                    File file = new File(outputPath);
                    file.delete();
                    Log.e("DownloadMovie", "Stopped ... delete");
                    break;
                }
            }
            outputStream.close();
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        androidx.work.Data.Builder outputData = new androidx.work.Data.Builder().putInt("Status", -1);
        return ListenableWorker.Result.success(outputData.build());
    }
}
