package com.talneza.peiyinbao.utils;

import android.os.Environment;

import com.talneza.peiyinbao.App;

public class FsUtils {
    /**
     * The external storage root, or null when it is not mounted.
     */
    public static String getSdCard() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /**
     * The app's own storage root.
     */
    public static String getDataCard() {
        return App.context.getFilesDir().getAbsolutePath();
    }
}
