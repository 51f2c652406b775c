/*
 * Shows a toast immediately, short or long, from a string resource or literal text; nothing is
 * kept for later cancelling.
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具：短时和长时 Toast。
 */
public class T {

    private T() {
    }

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
