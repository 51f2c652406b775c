/*
 * Builds a title-less loading dialog from dialog_loading with the given message and returns it
 * without showing it. Also shows a one-button message dialog at once. The resource-id overload
 * resolves the string and delegates.
 */
package com.quavitor.findtranslator.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavitor.findtranslator.R;

/**
 * 对话框工具：加载中对话框（未显示，由调用者 show/dismiss）和消息对话框。
 */
public class DialogUtils {

    private DialogUtils() {
    }

    public static Dialog createLoadingDialog(Context context, int resId) {
        return createLoadingDialog(context, context.getString(resId));
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_loading_msg);
        tvMsg.setText(msg);

        Dialog dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, which fixes the window's
        // features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Touches outside do not close it; setCancelable is left unchanged, so the back key still
        // can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static void showMessageDialog(Context context, int resId) {
        // The confirm button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(resId)
                .setPositiveButton(R.string.common_confirm, null)
                .show();
    }
}
