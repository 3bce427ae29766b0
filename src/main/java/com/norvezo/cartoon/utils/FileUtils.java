package com.norvezo.cartoon.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a file that cannot be deleted stays without any
            // sign.
            file.delete();
        }
    }

    /** Whether the storage that downloads go to has room for the given number of bytes. */
    public static boolean hasSpecificEnoughSpace(int bytes) {
        // The internal data directory is used when external storage is not mounted. An int limits
        // the request to about 2 GiB.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return dir.getUsableSpace() >= bytes;
    }
}
