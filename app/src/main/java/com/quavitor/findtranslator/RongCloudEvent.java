/*
 * Supplies RongIM with display names and avatars for user ids. getUserInfo first asks FTContext
 * for a stored entry. Only on a miss does it call the server's getUser operation with the
 * logged-in user's token, and it then stores the answer through FTContext so later lookups stay
 * local. init creates the single instance, and setOtherListener registers it as the provider.
 */
package com.quavitor.findtranslator;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 融云事件：连接成功后为会话提供用户信息，先查本地缓存，没有时从服务端读取并缓存
 */
public class RongCloudEvent implements RongIM.UserInfoProvider {
    private static final String TAG = RongCloudEvent.class.getSimpleName();

    /**
     * Created once by init; getInstance returns null until init has run.
     */
    private static RongCloudEvent mRongCloudInstance;
    private Context mContext;

    private RongCloudEvent(Context context) {
        mContext = context;
    }

    /** 在 App.onCreate 中，RongIM.init 之后调用 */
    public static void init(Context context) {
        if (mRongCloudInstance == null) {
            // Keeps the application context, so the singleton never holds on to an activity that
            // passed itself in.
            mRongCloudInstance = new RongCloudEvent(context.getApplicationContext());
        }
    }

    public static RongCloudEvent getInstance() {
        return mRongCloudInstance;
    }

    /** 融云连接成功后调用 */
    public void setOtherListener() {
        // Registering this instance makes RongIM call getUserInfo for each user id it has to
        // display.
        RongIM.setUserInfoProvider(this, true);
    }

    /** 由融云在后台线程调用 */
    @Override
    public UserInfo getUserInfo(String userId) {
        UserInfo userInfo = FTContext.getInstance().getUserInfoById(userId);
        if (userInfo != null) {
            return userInfo;
        }
        // Without a login there is no token to send, so the lookup gives up and returns null
        // instead of calling the server.
        UserLogin userLogin = App.getInstance().getUserLogin(mContext);
        if (userLogin == null) {
            return null;
        }
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(userLogin.getToken());
        values.add(userId);
        // Parameter names and values are matched by position: the token first, then the user id.
        String result = GsoapUtils.call(mContext, "getUser", new String[] { "token", "userid" }, values);
        if (TextUtils.isEmpty(result)) {
            L.d(TAG, "getUser failed.");
            return null;
        }
        L.i(TAG, "getUser " + result);
        try {
            JSONObject jsonResult = new JSONObject(result);
            // Any result code other than 0 counts as failure and nothing is cached; a response
            // with no result key reads as 0 through optInt and is treated as success.
            if (jsonResult.optInt("result") != 0) {
                return null;
            }
            // optString returns an empty string for a missing key, so the name and the avatar URI
            // can be empty but are never null.
            userInfo = new UserInfo(userId, jsonResult.optString("nickname"), Uri.parse(jsonResult.optString("avatar")));
            // The server's status value is stored together with the user info, so the next call
            // for this id is answered from the local store.
            FTContext.getInstance().insertOrReplaceUserInfo(userInfo, jsonResult.optString("status"));
            return userInfo;
        } catch (JSONException e) {
            L.e(TAG, "Json parse failed.");
            return null;
        }
    }
}
