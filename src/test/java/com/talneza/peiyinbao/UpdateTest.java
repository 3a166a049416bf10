/*
 * Runs the update screen and AppUpdateUtil against a local HttpServer: /version answers a JSON
 * offer built from verCode, and /peiyinbao.apk serves APK in two writes, pausing after the first 8
 * KB while rest is set and unopened. AsyncTasks run on the single-thread downloads executor, so
 * shutting it down and awaiting its termination shows when a download has finished. Each test gets
 * a new server and port, set up before it and stopped after it.
 */
package com.talneza.peiyinbao;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talneza.peiyinbao.data.AppUpdateData;
import com.talneza.peiyinbao.utils.AppUpdateUtil;
import com.talneza.peiyinbao.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: the update screen against an update server in the test, on 127.0.0.1. The app finds the
 * server through the string update_server, which App.context answers here with this server's port.
 */
public class UpdateTest extends AppTestCase {
    /**
     * Filled from a Random seeded with 8 before each test, so the bytes are the same in every run
     * and can be compared byte for byte after download.
     */
    private static final byte[] APK = new byte[300000];
    private HttpServer server;
    /**
     * The version code offered; with 1 the check reports nothing to install.
     */
    private volatile int verCode = 2;
    /** When set, the APK stops after its first 8 KB until this opens. */
    private volatile CountDownLatch rest;
    /**
     * One thread, so every download task runs in turn and termination means all are done.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    @Before
    public void serve() throws Exception {
        new Random(8).nextBytes(APK);
        // Port 0 lets the system pick a free port; base goes into both the apkUrl of the offer and
        // the update_server string.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] json = ("{\"verCode\":" + verCode + ",\"version\":\"1.1.0\",\"info\":\"修复了录音\","
                        + "\"apkUrl\":\"" + base + "/peiyinbao.apk\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(200, json.length);
                ex.getResponseBody().write(json);
                ex.close();
            }
        });
        server.createContext("/peiyinbao.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The length header is sent for HEAD too, which gets -1 and no body; GET gets the
                // full length.
                ex.getResponseHeaders().set("Content-length", "" + APK.length);
                ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : APK.length);
                OutputStream out = ex.getResponseBody();
                try {
                    if (!"HEAD".equals(ex.getRequestMethod())) {
                        out.write(APK, 0, 8192);
                        // The first 8 KB are flushed before any wait, so the client has written
                        // something to the file while the rest is held back.
                        out.flush();
                        if (rest != null) {
                            // The wait is capped at 10 s, so a latch that is never opened cannot
                            // hold a server thread forever.
                            rest.await(10, TimeUnit.SECONDS);
                        }
                        out.write(APK, 8192, APK.length - 8192);
                    }
                } catch (InterruptedException e) {
                    // HttpHandler may only throw IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
                ex.close();
            }
        });
        server.start();
        App.initAppRoot();
        final Application app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        // Only update_server is answered with this server's /version URL; every other string comes
        // from the real resources.
        App.context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.update_server ? base + "/version" : super.getString(id);
                    }
                };
            }
        };
        // Makes the app's AsyncTasks run on downloads instead of the paused scheduler's default.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
    }

    @After
    public void stop() {
        server.stop(0);
        // shutdownNow interrupts any task still running, such as a download left waiting.
        downloads.shutdownNow();
    }

    @Test
    public void newerVersionIsShownDownloadedAndNotInstalledWithAnotherSigner() throws Exception {
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        // Polls until the offer's button text shows.
        assertTrue(waitFor(activity, "立即更新"));
        assertTrue(shows(activity, "配音宝 1.1.0") && shows(activity, "修复了录音"));
        // The release notes are stored in SPUtils under the offered version name.
        assertEquals("修复了录音", SPUtils.get(activity, "1.1.0", ""));

        Button button = (Button) activity.findViewById(R.id.btn_start_update);
        button.performClick();
        // shutdown refuses new tasks but lets the download finish; awaitTermination returns true
        // only once it has.
        downloads.shutdown();
        assertTrue(downloads.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The saved file must equal every one of the 300000 served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(App.getApkPath()).toPath()));
        // The last progress filled the button: 100%.
        assertEquals(10000, ((LayerDrawable) button.getBackground()).findDrawableByLayerId(android.R.id.progress).getLevel());
        assertTrue(shows(activity, "正在安装..."));
        // Not an APK signed as this app: no install starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUpdateForTheSameVersionOrWithoutAnswer() throws Exception {
        verCode = 1;
        // Version code 1 is no newer, and with the server stopped there is no answer; both must
        // give "none".
        assertEquals("none", check());
        server.stop(0);
        assertEquals("none", check());

        // Notes stored under 1.0.0 appear on the up-to-date screen.
        SPUtils.put(App.context, "1.0.0", "旧的说明");
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        assertTrue(shows(activity, "当前已是最新版本") && shows(activity, "旧的说明"));
    }

    @Test
    public void downloadStopsWithTheScreen() throws Exception {
        // The download stops after its first 8 KB until rest opens.
        rest = new CountDownLatch(1);
        ActivityController<AppUpdateActivity> screen = Robolectric.buildActivity(AppUpdateActivity.class).setup();
        assertTrue(waitFor(screen.get(), "立即更新"));
        screen.get().findViewById(R.id.btn_start_update).performClick();
        File apk = new File(App.getApkPath());
        // Waits up to 10 s until the first bytes reach the file, so the screen is destroyed
        // mid-download.
        for (int i = 0; i < 1000 && apk.length() == 0; i++) {
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();
        // The server's rest is released only after the screen is gone; the file must stay shorter
        // than APK.
        rest.countDown();
        downloads.shutdown();
        assertTrue(downloads.awaitTermination(20, TimeUnit.SECONDS));
        assertTrue(apk.length() > 0 && apk.length() < APK.length);
    }

    /** What AppUpdateUtil hands on: the version offered, or "none". */
    private static Object check() throws InterruptedException {
        // The listener may answer on another thread; the queue hands its result over, and poll
        // gives null if none comes within 20 s.
        final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
        new AppUpdateUtil().checkVersion(new AppUpdateUtil.CheckResultListener() {
            @Override
            public void onResult(AppUpdateData update) {
                result.add(update == null ? "none" : update.version);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    private static boolean waitFor(AppUpdateActivity activity, String text) throws InterruptedException {
        // Up to 2000 polls of 10 ms, about 20 s, idling the main looper each time so posted
        // updates reach the screen.
        for (int i = 0; i < 2000 && !shows(activity, text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shows(activity, text);
    }
}
