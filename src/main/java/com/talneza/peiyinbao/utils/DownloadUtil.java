package com.talneza.peiyinbao.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP, reporting its progress; cancel() stops it between chunks.
 */
public class DownloadUtil {
    private static final int TIMEOUT = 10000;
    private final String url;
    private volatile boolean cancelled = false;

    public DownloadUtil(String url) {
        this.url = url;
    }

    private HttpURLConnection open(String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * The file's length in bytes, or -1 when the server doesn't say or can't be reached.
     */
    public int getLength() {
        try {
            HttpURLConnection conn = open("HEAD");
            int length = conn.getContentLength();
            conn.disconnect();
            return length;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes the file to path and reports the bytes written so far; true only when the whole file
     * arrived and no cancel came.
     */
    public boolean down(String path, DownloadListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = open("GET");
            int length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            File file = new File(path);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int cursize = 0;
            int len;
            while (!cancelled && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                cursize += len;
                if (listener != null) {
                    listener.onProgress(cursize);
                }
            }
            out.close();
            in.close();
            return !cancelled && (length < 0 || cursize == length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public interface DownloadListener {
        void onProgress(int cursize);
    }
}
