/*
 * A WorkManager worker that downloads the file at the input "Uri" into the local path given as
 * "Output", copying it in 4096-byte chunks. It returns failure when either input is missing or
 * when any exception is thrown. Otherwise it returns success, with output data holding a "Status"
 * value and the "ID" that was passed in.
 */
package com.RK.voiceover.moment;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadMoment extends Worker {

    public DownloadMoment(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String destinationURL = getInputData().getString("Uri");
        String momentFilePath = getInputData().getString("Output");
        // The ID defaults to -1 when absent, and it is only echoed back in the output data.
        int id = getInputData().getInt("ID", -1);

        int status = -1;
        if (momentFilePath == null || destinationURL == null) {
            return ListenableWorker.Result.failure();
        }

        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(destinationURL).openConnection();

            connection.connect();

            // A non-200 code is only logged here. For a 4xx or 5xx response, the getInputStream
            // call below throws, and the outer catch turns that into failure.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("DownloadMoment", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(momentFilePath);

            byte[] data = new byte[4096];
            int count;
            // read returns -1 at end of stream. A read can return fewer than 4096 bytes, so only
            // count bytes are written each pass.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // Errors while closing are swallowed, so a fully copied file still reports success.
            try {
                output.close();
                input.close();

                connection.disconnect();
            } catch (Exception ignored) {}
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }

        Data output = new Data.Builder().putInt("Status", status).putInt("ID", id).build();

        return ListenableWorker.Result.success(output);
    }
}
