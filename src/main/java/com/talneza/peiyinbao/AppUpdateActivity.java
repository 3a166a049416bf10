/*
 * Shows the available app update, then downloads and installs it. The update data comes from the
 * launching Intent or, when absent, from an AppUpdateUtil version check. That result goes through
 * a main-looper Handler so that initViews reruns on the UI thread. The start button's background
 * contains a ClipDrawable layer that serves as the progress bar. A click starts an ApkDownload
 * AsyncTask and a second click cancels it. A finished download is installed only if the APK has
 * the same package name and signing certificates as the installed app.
 */
package com.talneza.peiyinbao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talneza.peiyinbao.data.AppUpdateData;
import com.talneza.peiyinbao.utils.AppUpdateUtil;
import com.talneza.peiyinbao.utils.DownloadUtil;
import com.talneza.peiyinbao.utils.SPUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateActivity extends BaseActiviy {
    private static final String EXTRA_UPDATE_DATA = "update_data";
    private static final int WHAT_UPDATE_VIEW = 1;
    private AppUpdateData mAppUpdateData;

    private Button btnStart;
    private ClipDrawable mProgressDrawable;
    /**
     * Top of the Drawable level range: at 10000 a ClipDrawable is drawn in full, and at 0 it is
     * hidden.
     */
    private static final int MAX_LEVEL = 10000;

    private boolean isDownloading = false;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_UPDATE_VIEW:
                    initViews();
                    break;

            }
        }
    };
    private ApkDownload apkDownload;

    /**
     * A null context does nothing. Null data leaves the extra unset, so the activity checks for an
     * update itself.
     */
    public static void start(Context c, AppUpdateData d) {
        if (c != null) {
            Intent intent = new Intent(c, AppUpdateActivity.class);
            if (d != null) {
                intent.putExtra(EXTRA_UPDATE_DATA, d);
            }
            c.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_app_update);
        initDatas();
        initToolbar();
        initViews();
    }

    private void initAppUpdate(){
        new AppUpdateUtil().checkVersion(new AppUpdateUtil.CheckResultListener() {
            @Override
            public void onResult(AppUpdateData update) {
                if(update != null){
                    mAppUpdateData = update;
                    handler.sendEmptyMessage(WHAT_UPDATE_VIEW);
                }
            }
        });
    }

    private void initDatas() {
        // Null when the extra was not supplied. initAppUpdate then fills it asynchronously, which
        // causes initViews to run a second time.
        mAppUpdateData = (AppUpdateData) getIntent().getSerializableExtra(EXTRA_UPDATE_DATA);
        if(mAppUpdateData == null){
            initAppUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the download from outliving the activity. Its next chunk sees
        // isCancelled and cancels the DownloadUtil.
        if (apkDownload != null) {
            apkDownload.cancel(true);
            apkDownload = null;
        }
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        TextView tvCurVer = findViewById(R.id.tv_cur_version);
        tvCurVer.setText("当前版本：" + getText(R.string.app_name) + " " + App.getVersion());//当前版本信息
        TextView tvVer = findViewById(R.id.tv_version);
        TextView tvUpdateTag = findViewById(R.id.tv_update_tag);
        TextView tvVerInfo = findViewById(R.id.tv_verson_info);
        btnStart = findViewById(R.id.btn_start_update);
        Drawable bg = btnStart.getBackground();
        // The progress layer is looked up only when the background is a LayerDrawable. Otherwise
        // mProgressDrawable stays null and setProgressValue does nothing.
        if (bg instanceof LayerDrawable) {
            mProgressDrawable = (ClipDrawable) ((LayerDrawable) bg).findDrawableByLayerId(android.R.id.progress);
        }
        // Shows a full bar while idle; ApkDownload resets it to 0 when it starts.
        setProgressValue(MAX_LEVEL);
        if (mAppUpdateData != null) {
            tvVer.setText(getString(R.string.app_name) + " " + mAppUpdateData.version);
            tvUpdateTag.setVisibility(View.VISIBLE);
            tvVerInfo.setText(mAppUpdateData.info);
            // Saves the release notes under the offered version name. Once that version is
            // installed, the else branch finds them by looking up the current version.
            SPUtils.put(this,mAppUpdateData.version,mAppUpdateData.info);
            btnStart.setText("立即更新");
            btnStart.setOnClickListener(onStartListener);
        } else {
            tvVer.setText("当前已是最新版本");
            tvUpdateTag.setVisibility(View.GONE);
            tvVerInfo.setText(SPUtils.get(this,App.getVersion(),"暂无内容").toString());
            btnStart.setText("已更新");
        }
    }
    private void setProgressValue(int progress) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setLevel(progress);
        }
    }

    private View.OnClickListener onStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same button either starts or cancels the download; cancel(true) also interrupts
            // the worker thread.
            if (!isDownloading) {
                isDownloading = true;
                downloadApk();
            } else {
                isDownloading = false;
                if (apkDownload != null) {
                    apkDownload.cancel(true);
                }
            }
        }
    };

    private void downloadApk() {
        if (mAppUpdateData != null) {
            apkDownload = new ApkDownload();
            apkDownload.execute(mAppUpdateData.apkUrl);
        }
    }

    private void installApk() {
        File apkfile = new File(App.getApkPath());
        if (apkfile.exists() && hasSameSigner(apkfile)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    private boolean hasSameSigner(File apkfile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Any missing info, a different package name or an empty signature list counts as a
            // mismatch.
            if (archive == null || installed == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing sets ignores order and duplicates, e.g. signatures [A, B] and [B, A]
            // match, while [A] and [A, B] do not.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any lookup failure counts as a mismatch and blocks installation.
            e.printStackTrace();
            return false;
        }
    }

    class ApkDownload extends AsyncTask<String, Integer, Boolean> {

        private int totalLen = 0;
        private DownloadUtil downloadUtil;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressValue(0);
            if(btnStart != null){
                btnStart.setText("正在下载0%");
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int cursize = values[0];
            // Maps the bytes received onto the level range: 512000 of 1024000 bytes gives 0.5 *
            // 10000 = 5000, shown as 5000 * 100 / 10000 = 50%. A totalLen of 0 makes the float
            // division infinite, or NaN when cursize is also 0, and the int cast turns that into
            // Integer.MAX_VALUE or 0.
            int level = (int) (((float) cursize / totalLen) * MAX_LEVEL);
            setProgressValue(level);
            if(btnStart != null){
                btnStart.setText("正在下载" + (level * 100/MAX_LEVEL) +"%");
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this on the UI thread only after doInBackground has returned, so by
            // itself it cannot stop a transfer in progress.
            super.onCancelled();
            if(downloadUtil != null){
                downloadUtil.cancel();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            downloadUtil = new DownloadUtil(params[0]);
            // Read once before the download starts; it is the denominator for every progress
            // update.
            totalLen = downloadUtil.getLength();
            boolean downFinish = downloadUtil.down(App.getApkPath(), new DownloadUtil.DownloadListener() {
                @Override
                public void onProgress(int cursize) {
                    // Progress is still published after cancelling, but publishProgress does
                    // nothing once the task is cancelled.
                    if (isCancelled()) {
                        downloadUtil.cancel();
                    }
                    publishProgress(cursize);
                }
            });
            return downFinish;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs only when the task was not cancelled. A false result from down leaves the
            // button showing the last percentage.
            if (success) {
                btnStart.setText("正在安装...");
                installApk();
            }
        }
    }
}
