/*
 * A WorkManager worker that downloads the HTTPS resource named by the "Uri" input into the file
 * path given as "Output", streaming the body to disk. It returns failure when either input is
 * missing or when any exception is thrown during the transfer. Otherwise it returns success with a
 * "Status" value of -1.
 */
package com.RK.voiceover.searchImage.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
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

    public DownloadMovie(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {

        String fileURL = getInputData().getString("Uri");
        String fileName = getInputData().getString("Output");
        getInputData().getLong("videoSize", -1L);

        if (fileName == null || fileURL == null)
            return ListenableWorker.Result.failure();

        try {
            URL url = new URL(fileURL);
            // Because of the cast, a URL whose connection is not HTTPS throws ClassCastException,
            // which the catch below turns into failure.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.connect();

            // Check that the response code was HTTP_OK
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("DownloadMovie", "Server returned HTTP "
                        + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(fileName);

            byte data[] = new byte[4096];
            int count;
            // read returns how many bytes it filled, possibly fewer than 4096, so only count bytes
            // are written; a 10000-byte body is copied as 4096, 4096 and 1808.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.close();
            input.close();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }

        new File(fileName);
        Data.Builder outputData = new Data.Builder();
        outputData.putInt("Status", -1);
        Data outputParams = outputData.build();
        return ListenableWorker.Result.success(outputParams);
    }
}
