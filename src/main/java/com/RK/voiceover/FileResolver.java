package com.RK.voiceover;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Resolves content addresses to file paths and names new files, for the tag editor's cover art.
 */
public class FileResolver {

    private static FileResolver instance;

    private FileResolver() {
    }

    public static synchronized FileResolver getInstance(Context context) {
        if (instance == null) {
            instance = new FileResolver();
        }
        return instance;
    }

    /**
     * A new image file in directory, named by the current time, for example
     * "IMG_1700000000000.jpg". The directory is created when missing; the file is not.
     */
    public File uniqueFile(File directory) {
        directory.mkdirs();
        File file;
        long stamp = System.currentTimeMillis();
        do {
            file = new File(directory, "IMG_" + stamp++ + ".jpg");
        } while (file.exists());
        return file;
    }

    /**
     * The file path behind uri: the path itself for a file address, the MediaStore data column
     * for a content address, and null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
