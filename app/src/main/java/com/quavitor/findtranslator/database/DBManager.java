/*
 * Opens the app's greenDAO database once and hands out a single DaoSession from it. getInstance
 * always builds the manager from the application context, and rebuilds it only when that context
 * differs from the stored one.
 */
package com.quavitor.findtranslator.database;

import android.content.Context;

/**
 * 数据库管理：持有唯一的 DaoSession
 */
public class DBManager {
    private static final String DB_NAME = "findtranslator.db";
    private static DBManager instance;
    private final Context context;
    private final DaoSession daoSession;

    private DBManager(Context context) {
        this.context = context;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
        // Opens the database for writing and creates the session in the constructor, so the first
        // getInstance call does this disk work on the caller's thread.
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    /**
     * The method is synchronized, so concurrent first calls open only one database and share one
     * session.
     */
    public static synchronized DBManager getInstance(Context context) {
        // 每个 Application 一个会话
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
