/*
 * Holds process-wide state for the app: the logged-in user, five cached resource lists, a lazily
 * built upload manager and the list of open activities. onCreate stores the singleton and then
 * initialises FTContext, the image loader, RongIM and RongCloudEvent in that order, so
 * RongCloudEvent.init always runs after RongIM.init. The resource getters fall back to the local
 * database through orStored whenever a list was never set, so callers get data before any server
 * load. Activities register with addActivity and subActivity so that finishActvities and exit can
 * close every screen still open.
 */
package com.quavitor.findtranslator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.model.UserLogin;

import io.rong.imkit.RongIM;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用全局状态：登录用户、资料列表、上传管理和打开的界面
 */
public class App extends Application {
    /**
     * Assigned in onCreate and null before then, so getInstance must not be called before the
     * Application is created.
     */
    private static App instance;

    private UserLogin userLogin;
    private List<Resource> languageList;
    private List<Resource> industryList;
    private List<Resource> cityList;
    private List<Resource> purposeList;
    private List<Resource> bankList;
    private UploadManager uploadManager;
    /**
     * Keeps open screens in the order they were added; adding the same activity twice keeps both
     * entries, and remove drops only the first match.
     */
    private final List<Activity> activities = new LinkedList<Activity>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls so that anything they trigger can already reach
        // App.getInstance().
        instance = this;
        FTContext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        RongIM.init(this);
        RongCloudEvent.init(this);
    }

    public UserLogin getUserLogin(Context context) {
        // Returns the login held in memory only; it stays null in a new process until setUserLogin
        // is called again.
        return userLogin;
    }

    public void setUserLogin(Context context, UserLogin userLogin) {
        this.userLogin = userLogin;
    }

    /** 未加载的列表从本地数据库按类型读取：1 语种，2 行业，3 城市，4 用途，5 银行 */
    private List<Resource> orStored(List<Resource> list, int type) {
        // Only null counts as not loaded. An empty list passed to a setter is returned as is and
        // skips the database read, while setting a field back to null brings the fallback back.
        return list != null ? list : FTContext.getInstance().getResourceByType(type);
    }

    public List<Resource> getLanguageList() {
        return orStored(languageList, 1);
    }

    public void setLanguageList(List<Resource> languageList) {
        this.languageList = languageList;
    }

    public List<Resource> getIndustryList() {
        return orStored(industryList, 2);
    }

    public void setIndustryList(List<Resource> industryList) {
        this.industryList = industryList;
    }

    public List<Resource> getCityList() {
        return orStored(cityList, 3);
    }

    public void setCityList(List<Resource> cityList) {
        this.cityList = cityList;
    }

    public List<Resource> getPurposeList() {
        return orStored(purposeList, 4);
    }

    public void setPurposeList(List<Resource> purposeList) {
        this.purposeList = purposeList;
    }

    public List<Resource> getBankList() {
        return orStored(bankList, 5);
    }

    public void setBankList(List<Resource> bankList) {
        this.bankList = bankList;
    }

    /** 七牛上传，上传地址取自设置 upload_server */
    public synchronized UploadManager getUploadManager() {
        // The method is synchronized, so two threads making the first call at once build only one
        // manager; every later call returns that same instance.
        if (uploadManager == null) {
            ServiceAddress address = new ServiceAddress(getString(R.string.upload_server));
            // The same address is passed as both arguments of Zone, so every upload goes to the
            // one server named by upload_server.
            Configuration config = new Configuration.Builder().zone(new Zone(address, address)).build();
            uploadManager = new UploadManager(config);
        }
        return uploadManager;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void subActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishActvities() {
        // Loops over a copy so that the live list can change during the loop, for example through
        // subActivity, without breaking the iteration.
        for (Activity activity : new LinkedList<Activity>(activities)) {
            activity.finish();
        }
        // Clearing afterwards drops every reference, so finished activities are not kept in the
        // list.
        activities.clear();
    }

    /** 完全退出应用程序 */
    public void exit() {
        finishActvities();
        // Ends the current process right after asking every tracked activity to finish; no code
        // after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finds the name of the process this code runs in by matching the current pid against the
     * running app processes, and returns null when that list is null or has no match.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
