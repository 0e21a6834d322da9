/*
 * Copies a file to a new path in 4096-byte blocks, padding the final partial block with zeros, so
 * the output length is the input length rounded up to a multiple of 4096. For example, a
 * 10000-byte input is written as three blocks, giving 12288 bytes. An IOException fails the work,
 * and otherwise it succeeds with key_worker_status set to -1.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WAVEncoder extends Worker {

    private void encodeFile(String in, String out) throws IOException {

        File inputFile = new File(in);
        File outputFile = new File(out);

        FileOutputStream outStream = new FileOutputStream(outputFile);
        byte[] data = new byte[4096];

        FileInputStream inputStream = new FileInputStream(inputFile);
        // The loop stops once the byte count from File.length() is reached, or earlier if read
        // reports end of file.
        int len = (int) inputFile.length();

        int totalBytes = 0;
        while (totalBytes < len) {
            int count = inputStream.read(data, 0, 4096);
            if (count < 0) {
                break;
            }
            totalBytes += count;
            // Pad the last partial block with zeros
            if (count < 4096) {
                for (int i = count; i < 4096; i++) {
                    data[i] = 0;
                }
            }
            // The whole 4096-byte array is written every time, which is what carries the zero
            // padding into the output.
            outStream.write(data);
        }
        inputStream.close();
        outStream.close();
    }

    public WAVEncoder(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        String in = getInputData().getString("key_in put_path");
        String out = getInputData().getString("key_output_path");

        try {
            encodeFile(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }

        Data outputData = new Data.Builder()
                .putInt("key_worker_status", -1)
                .build();
        return Result.success(outputData);
    }
}
