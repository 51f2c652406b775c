/*
 * Reports whether the active network is connected through the context's ConnectivityManager.
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查。
 */
public class NetUtils {
    private Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    /** 当前活动网络已连接时返回 true */
    public boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and the method returns false;
        // Ui.pullUpOfflineThenOnline relies on this by clearing it.
        return info != null && info.isConnected();
    }
}
