/*
 * Holds the runtime permissions the app asks for together, storage writing and audio recording,
 * with their request code and prompt text.
 */
package com.talneza.peiyinbao;

import android.Manifest;

public class Constance {
    /* 需要申请的运行时权限
    * */
    public static final String[] PERMS_WRITE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /* 运行时权限请求码
     * */
    public static final int WRITE_PERMISSION_CODE = 0x6E;
    /*运行时权限请求文字描述
    * */
    public static final String WRITE_PERMISSION_TIP = "为了正常使用，请允许存储和录音权限!";
}
