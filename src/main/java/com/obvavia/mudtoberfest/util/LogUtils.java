/*
 * Thin wrappers on android.util.Log: a tag taken from a class's simple name, and verbose and
 * warning messages under that tag.
 */
package com.obvavia.mudtoberfest.util;

import android.util.Log;

/**
 * Logging helpers on android.util.Log.
 */
public class LogUtils {
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }
}
