/*
 * File helpers for the app's storage: a recursive copy of bundled assets, a single-call channel
 * copy of one file, and recursive deletion. The copy methods log an IOException and stop rather
 * than throw, so a failure can leave a partial copy behind.
 */
package com.talneza.peiyinbao.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtil {
    /**
     * Copies the assets folder assetDir, with its sub-folders, into destDir.
     */
    public static void CopyAssets(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            // assets.list returns only names, so full source and destination paths are built by
            // joining with "/".
            for (String name : assets.list(assetDir)) {
                String asset = assetDir + "/" + name;
                String dest = destDir + "/" + name;
                // An asset with entries under it is a folder.
                if (assets.list(asset).length > 0) {
                    CopyAssets(context, asset, dest);
                } else {
                    // Creates the destination folders before writing, because FileOutputStream
                    // needs an existing parent folder.
                    new File(dest).getParentFile().mkdirs();
                    InputStream in = assets.open(asset);
                    OutputStream out = new FileOutputStream(dest);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void channelCopy(File src, File dest) {
        try {
            FileChannel in = new FileInputStream(src).getChannel();
            FileChannel out = new FileOutputStream(dest).getChannel();
            // Copies the whole source, from offset 0 up to its size, in a single transferTo call.
            in.transferTo(0, in.size(), out);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void delete(String path) {
        delete(new File(path));
    }

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static void delete(File file) {
        // listFiles gives null for a plain file, so only folders recurse. Children are deleted
        // first because File.delete removes a folder only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
