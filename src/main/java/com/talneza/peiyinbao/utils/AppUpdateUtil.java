/*
 * Checks for a newer app version. checkVersion starts a background thread that fetches the text at
 * update_server, parses it as JSON into AppUpdateData and compares its verCode with the installed
 * version code. The listener runs on that background thread, not the main thread. It gets null
 * when there is no newer version, when the request fails or when the JSON can't be parsed.
 */
package com.talneza.peiyinbao.utils;

import com.talneza.peiyinbao.App;
import com.talneza.peiyinbao.R;
import com.talneza.peiyinbao.data.AppUpdateData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server (the string update_server) for the newest version, off the main thread.
 */
public class AppUpdateUtil {
    /**
     * Timeout in milliseconds, used for both connecting and reading: 10 seconds each.
     */
    private static final int TIMEOUT = 10000;

    /**
     * The listener gets the newest version when its verCode is above the installed one, else null
     * (also when the server gives no answer).
     */
    public void checkVersion(final CheckResultListener listener) {
        // The server address is read on the calling thread before the worker starts.
        final String url = App.context.getString(R.string.update_server);
        new Thread() {
            @Override
            public void run() {
                AppUpdateData update = null;
                try {
                    AppUpdateData data = parse(get(url));
                    // The comparison is strict, so an equal verCode counts as up to date and gives
                    // null.
                    if (data.verCode > App.getVersionCode()) {
                        update = data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The call sits outside the try, so the listener hears back on success and on
                // failure alike.
                if (listener != null) {
                    listener.onResult(update);
                }
            }
        }.start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            // A failed connection throws here, and checkVersion's catch handles it; the finally
            // block still disconnects.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static AppUpdateData parse(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        AppUpdateData data = new AppUpdateData();
        // verCode, version and apkUrl are required because getInt and getString throw when they
        // are absent; info falls back to an empty string.
        data.verCode = obj.getInt("verCode");
        data.version = obj.getString("version");
        data.info = obj.optString("info");
        data.apkUrl = obj.getString("apkUrl");
        return data;
    }

    public interface CheckResultListener {
        void onResult(AppUpdateData update);
    }
}
