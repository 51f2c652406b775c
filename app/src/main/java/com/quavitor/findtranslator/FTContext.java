/*
 * Keeps one process-wide holder for the default shared preferences and two DAOs, one for cached
 * chat user rows and one for resource rows, all taken from DBManager's session. init(Context) must
 * run before getInstance() is used for database or preference work. getInstance() alone builds an
 * instance through the empty constructor, which leaves the context, preferences and DAOs unset.
 * The user methods map between the chat library's UserInfo and the stored UserInfos row keyed by
 * user id. The resource methods insert, query and delete rows by their type value.
 */
package com.quavitor.findtranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quavitor.findtranslator.database.DBManager;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.database.ResourceDao;
import com.quavitor.findtranslator.database.UserInfos;
import com.quavitor.findtranslator.database.UserInfosDao;

import io.rong.imlib.model.UserInfo;

import java.util.List;

/**
 * 提供全局数据内容的管理 包含单例的数据库对象
 */

public class FTContext {

    /**
     * Shared instance. getInstance and init both assign it, and each init call replaces the
     * previous instance.
     */
    private static FTContext mFTContext;
    private SharedPreferences mPreferences;
    private UserInfosDao mUserInfosDao;
    private ResourceDao mResourceDao;
    public Context mContext;

    /**
     * Creates an instance lazily only when init has not run; that instance has null preferences
     * and DAOs.
     */
    public static FTContext getInstance() {
        if (mFTContext == null) {
            mFTContext = new FTContext();
        }
        return mFTContext;
    }

    private FTContext() {

    }

    private FTContext(Context context) {
        mContext = context;
        mFTContext = this;
        // Reads the preferences and both DAOs once here, so every later call reuses them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mUserInfosDao = DBManager.getInstance(mContext).getDaoSession().getUserInfosDao();
        mResourceDao = DBManager.getInstance(mContext).getDaoSession().getResourceDao();
    }
    
    
    /**
     * 初始化context
     * @param context
     */
    public static void init(Context context){
    	mFTContext = new FTContext(context);
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    public void setSharedPreferences(SharedPreferences mPreferences) {
        this.mPreferences = mPreferences;
    }

    public void deleteUserInfos() {
        mUserInfosDao.deleteAll();
    }

    public void updateUserInfos(String targetid, String status) {
        // unique() expects at most one row per user id; this method expects that row to exist
        // already.
        UserInfos userInfos = mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(targetid)).unique();

        userInfos.setStatus(status);
        mUserInfosDao.update(userInfos);

    }

    public void insertOrReplaceUserInfo(UserInfo userinfo, String status) {
        UserInfos userInfos = new UserInfos();
        userInfos.setStatus(status);
        userInfos.setUsername(userinfo.getName());
        // Concatenating with "" stores a null portrait Uri as the text "null" instead of null.
        userInfos.setPortrait(userinfo.getPortraitUri() + "");
        userInfos.setUserid(userinfo.getUserId());
        // An existing row with the same key is overwritten, including its status.
        mUserInfosDao.insertOrReplace(userInfos);
    }

    public boolean searchUserInfosById(String targetid) {
        UserInfos userInfos = mUserInfosDao.queryBuilder()
                .where(UserInfosDao.Properties.Userid.eq(targetid))
                .unique();

        // Only statuses "1", "3" and "5" count as found; a missing row or any other status gives
        // false.
        if (userInfos != null && (userInfos.getStatus().equals("1") || userInfos.getStatus().equals("3") || userInfos.getStatus().equals("5")))
            return true;
        return false;
    }

    public UserInfo getUserInfoById(String userId) {
        UserInfos userInfos = mUserInfosDao.queryBuilder()
                .where(UserInfosDao.Properties.Userid.eq(userId))
                .unique();

        if (userInfos == null)
            return null;
        // The portrait is parsed back into a Uri, so a stored "null" becomes a Uri of that text.
        return new UserInfo(userInfos.getUserid(), userInfos.getUsername(), Uri.parse(userInfos.getPortrait()));
    }
	
	/**
	 * 批量添加资料记录
	 *
	 * @param listRes
	 */
	public void insertOrReplaceResourceInTx(List<Resource> listRes) {
		// Skips the transaction for a null or empty list.
		if(listRes != null && listRes.size() > 0){
			mResourceDao.insertOrReplaceInTx(listRes);
		}
	}
	
	/**
	 * 添加单条资料
	 * @param resource 资料数据
	 */
	public void insertOrReplaceResource(Resource resource) {
		if(resource != null){
			mResourceDao.insertOrReplace(resource);
		}
	}

	/**
	 * 删除全部数据
	 */
	public void deleteResourceAll(){
		mResourceDao.deleteAll();
	}
	/**
	 * 根据类型删除数据
	 * @param type
	 */
	public void deleteResourceType(int type){
		// Loads every row of that type and then deletes them in one transaction; if nothing
		// matches, nothing is deleted.
		List<Resource> list = mResourceDao.queryBuilder().where(ResourceDao.Properties.Type.eq(type)).list();
		if(list != null && list.size() > 0)
		mResourceDao.deleteInTx(list);
	}
	
	/**
	 * 根据类型查询资料
	 */
	public List<Resource> getResourceByType(int type) {
		return mResourceDao.queryBuilder().where(ResourceDao.Properties.Type.eq(type)).list();
	}

}
