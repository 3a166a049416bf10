/*
 * Resolves the app's working directory and provides static helpers built on it. onCreate stores
 * the application context in a static field, and initAppRoot and the version getters read it, so
 * they only work after the Application has been created. initAppRoot must run before getDataRoot,
 * getDatabaseFile or getApkPath, because each builds its path from appRoot. When it first creates
 * that directory, it seeds it from the bundled "default" assets.
 */
package com.talneza.peiyinbao;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talneza.peiyinbao.utils.FileUtil;
import com.talneza.peiyinbao.utils.FsUtils;

import java.io.File;
import java.io.IOException;

public class App extends Application
{
    public static Context context = null;
    public static boolean isFirst = false;
    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Set only by initAppRoot and always ends with a slash, e.g. a root of "/mnt/sdcard" gives
     * "/mnt/sdcard/peiyinbao/". Until then it is null, so dependent paths would begin with the
     * text "null".
     */
    public static String appRoot = null;

    private static void initDefaultData(Context context)
    {
        FileUtil.CopyAssets(context, "default", appRoot);

        //将样例替换为默认文件名
        File toMp3 = new File(getDataRoot() + "/拉大锯.mp3");
        File toLrc = new File(getDataRoot() + "/拉大锯.lrc");
        File oriMp3 = new File(getDataRoot() + "/demo.mp3");
        File oriLrc = new File(getDataRoot() + "/demo.lrc");
        // The demo files are copied under the sample's Chinese name and the originals are deleted,
        // so the seeded sample appears only under that name.
        if (oriMp3.exists())
        {
            FileUtil.channelCopy(oriMp3, toMp3);
            oriMp3.delete();
        }
        if (oriLrc.exists())
        {
            FileUtil.channelCopy(oriLrc, toLrc);
            oriLrc.delete();
        }
    }

    //初始工作路径的信息
    public static void initAppRoot()
    {
        String rootPath = FsUtils.getSdCard();
        // Falls back to the internal data location when no SD card path is available.
        if (rootPath == null)
        {
            rootPath = FsUtils.getDataCard();
        }

        appRoot = rootPath + "/peiyinbao/";

        File rootdir = new File(appRoot);
        // Seeding runs only when the directory is missing, so removing the folder causes the
        // defaults to be copied again.
        if (!rootdir.exists())
        {
            rootdir.mkdirs();
            initDefaultData(context);
        }
    }

    /**
     *  获取操作的db文件
     */
    public static File getDatabaseFile(String filename)
    {
        File dbpath = new File(appRoot + File.separator + "db");
        if (!dbpath.exists())
        {
            dbpath.mkdirs();
        }
        File f = new File(appRoot + File.separator + "db" + File.separator + filename);
        // Returns null instead of throwing when the file cannot be created, so callers must check
        // the result.
        if (!f.exists())
        {
            try
            {
                if (!f.createNewFile())
                {
                    f = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                f = null;
            }
        }
        return f;
    }


    public static String getDataRoot()
    {
        return appRoot + "/data";
    }

    /**
     * 获取当前app版本名字
     * @return
     */
    public static String getVersion()
    {
        // Returned when the package lookup throws, for example while context is still null.
        String version = "1.0.0";
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            version = info.versionName;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return version;
    }

    public static int getVersionCode()
    {
        int version = 100;
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            version = info.versionCode;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return version;
    }

    public static String getApkPath()
    {
        return appRoot + "/peiyinbao.apk";
    }
}
