/*
 * Stores every value as its String.valueOf text in a private preferences file, so get returns a
 * String whatever type was put, and callers must parse it back.
 */
package com.talneza.peiyinbao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps values as text in the app's SharedPreferences.
 */
public class SPUtils {
    private static final String FILE_NAME = "peiyinbao";

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        getSP(context).edit().putString(key, String.valueOf(value)).apply();
    }

    /**
     * The default is also turned into text, so a null default comes back as "null".
     */
    public static Object get(Context context, String key, Object defaultValue) {
        return getSP(context).getString(key, String.valueOf(defaultValue));
    }
}
