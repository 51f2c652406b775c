package com.quavitor.findtranslator.database;

import android.content.Context;

/**
 * 数据库管理：持有唯一的 DaoSession
 */
public class DBManager {
    private static final String DB_NAME = "findtranslator.db";
    private static DBManager instance;
    private final DaoSession daoSession;

    private DBManager(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
