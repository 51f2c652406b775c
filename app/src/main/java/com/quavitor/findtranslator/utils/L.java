/*
 * Wraps android.util.Log so output happens only while Setting.logEnable is true. The flag is read
 * on every call, so changing it takes effect immediately. String.valueOf passes a null message on
 * as the text "null".
 */
package com.quavitor.findtranslator.utils;

import android.util.Log;

/**
 * 日志工具：仅在 Setting.logEnable 打开时输出。
 */
public class L {

    private L() {
    }

    public static void i(String tag, String msg) {
        if (Setting.logEnable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (Setting.logEnable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (Setting.logEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (Setting.logEnable) {
            Log.w(tag, String.valueOf(msg));
        }
    }
}
