/*
 * Uploads one local audio file to Huawei Drive on a background thread. It first creates an app
 * folder, then creates the file inside it, passing the new folder's id as the parent. Missing
 * inputs and failures are only logged, and nothing is reported back to the caller.
 */
package com.RK.voiceover.cloud.hwDrive;

import android.util.Log;

import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.util.StringUtils;
import com.huawei.cloud.services.drive.Drive;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HwDrive {
    private final static String TAG = "HwDrive";

    public void uploadFiles(Drive mDrive, String accessToken, String fileName, String file) {
        // Drive execute() calls do network I/O, which Android does not allow on the main thread,
        // so the whole upload runs on a new thread.
        Thread thread = (new Thread(() -> {
            try {
                // The token is only checked for null; the requests themselves go through the Drive
                // instance the caller passes in.
                if (accessToken == null) {
                    Log.e(TAG, "Dana need to sign in first");
                    return;
                }

                if (StringUtils.isNullOrEmpty(fileName)) {
                    Log.e(TAG, "Dana file name is required to upload");
                    return;
                }

                File localFile = new File(file);
                if (!localFile.exists()) {
                    Log.e(TAG, "Dana file does not exists");
                    return;
                }

                Map<String, String> map = new HashMap<>();

                map.put("appProperties", "property");

                com.huawei.cloud.services.drive.model.File metadataFolder =
                        new com.huawei.cloud.services.drive.model.File();

                metadataFolder.setFileName("VoiceOver - Record and Do More")
                        .setAppSettings(map)
                        .setMimeType("application/vnd.huawei-apps.folder");

                // Each call creates a new folder, and the id returned by execute() becomes the
                // parent of the upload below.
                com.huawei.cloud.services.drive.model.File gFolder = mDrive.files().create(metadataFolder).execute();

                // The uploaded name comes from the local file, not from the fileName argument,
                // which is only checked for being non-empty.
                com.huawei.cloud.services.drive.model.File metadata = new com.huawei.cloud.services.drive.model.File()
                        .setFileName(localFile.getName())
                        .setMimeType("audio/*")
                        .setParentFolder(Collections.singletonList(gFolder.getId()));

                mDrive.files().create(
                        metadata,
                        new FileContent("audio/*", localFile))
                        .execute();

                Log.d(TAG, "Dana upload success");
            } catch (Exception e) {
                Log.d(TAG, "Dana upload error " + e.toString());
            }
        }));
        thread.start();
    }
}
