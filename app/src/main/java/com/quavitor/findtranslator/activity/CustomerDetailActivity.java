/*
 * Loads one customer's profile from the service in the background, shows it, and lets the user
 * open a call screen or a RongIM private chat with that customer. onCreate looks up the views and
 * attaches the listeners, then starts CustomerDetailTask. The task checks the network, sends
 * getUser or getCustomer through GsoapUtils.call, parses the JSON reply and writes the fields into
 * the user object that the activity holds. On success, onPostExecute passes that object to
 * updateView on the UI thread. Both buttons check that user's userid first, so they only act after
 * a load has succeeded.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户详情
 */
public class CustomerDetailActivity extends Activity {

    private final String TAG = "CustomerDetailActivity";

    /**
     * Holds this activity so the anonymous listener and the inner task can pass it as a Context.
     */
    private Activity activity;
    /**
     * Supplies the token that goes first in either profile request.
     */
    private UserLogin userLogin;

    private TextView tvNickname;
    private TextView tvId;
    private TextView tvSex;
    private Button btnDial;
    private Button btnConversation;


    private RelativeLayout rlAvatar;
    private ImageButton ibAvatar;
    private User user;
    private String customerid;
    /**
     * Together with customerid, this decides which request is sent; both come from intent extras
     * and either may be absent.
     */
    private String userid;
    /**
     * Not read here; only passed on to DialActivity as an extra.
     */
    private Order order;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        initVariable();
        initView();
        setListeners();
        bindData();
        // The task fills the shared user field in the background. Until it succeeds, the dial and
        // chat buttons only repeat the failure.
        new CustomerDetailTask().execute();
    }


    /**
     * 初始化变量
     */
    private void initVariable() {
        activity = this;
        userLogin = App.getInstance().getUserLogin(this);
        customerid = getIntent().getStringExtra("customerid");
        userid = getIntent().getStringExtra("userid");
        order = (Order) getIntent().getSerializableExtra("order");
        // Created empty here and filled in place by CustomerDetailTask, so DialActivity and RongIM
        // receive this same instance.
        user = new User();
    }

    private void initView() {
        new HeaderView(this, findViewById(R.id.id_header_title), R.string.customer_detail);

        rlAvatar = (RelativeLayout) findViewById(R.id.id_customer_avatar);
        // The avatar button is looked up inside the rlAvatar layout, so its id is resolved within
        // that subtree only.
        ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);

        tvNickname = (TextView) findViewById(R.id.tv_customer_nickname);
        tvId = (TextView) findViewById(R.id.tv_customer_id);
        tvSex = (TextView) findViewById(R.id.tv_customer_sex);

        btnDial = (Button) findViewById(R.id.btn_dial);
        btnConversation = (Button) findViewById(R.id.btn_conversation);
    }

    private void setListeners() {
        btnDial.setOnClickListener(onClickListener);
        btnConversation.setOnClickListener(onClickListener);
    }

    private void bindData() {

    }

    /**
     * One listener serves both buttons and picks the action by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The userid is set only by a successful load.
            if (user.getUserid() == 0) {
                T.showShort(activity, R.string.load_failed);
                return;
            }
            switch (v.getId()) {
                case R.id.btn_dial: {

                    // The user and order travel as serializable extras; DialActivity closes itself
                    // if the user extra is missing.
                    Intent intent = new Intent(activity, DialActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("order", order);
                    startActivity(intent);

                    break;
                }
                case R.id.btn_conversation: {

                    // When getInstance() returns null, the tap does nothing.
                    if (RongIM.getInstance() != null) {
                        // The chat target id is the numeric userid turned into a string, so 42
                        // becomes "42".
                        RongIM.getInstance().startPrivateChat(activity, String.valueOf(user
                                .getUserid()), user.getNickname());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 更新界面逻辑
     */
    private void updateView(User user) {

        tvNickname.setText(user.getNickname());
        // The ID row shows the customerid string from the reply, not the numeric userid.
        tvId.setText(user.getCustomerid());
        tvSex.setText(user.getSex());
        // With no avatar URL the loader is skipped and the layout's default image stays.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoaderUtils.getInstance().displayImage(user.getAvatar(), ibAvatar);
        }
    }

    /**
     * Loads one profile by userid or customerid and writes it into user.
     */
    private class CustomerDetailTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute for every outcome, so the loading
         * dialog always closes.
         */
        private Dialog dialog;

        /**
         * These codes exist only inside the task: doInBackground returns one and onPostExecute
         * branches on it.
         */
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Offline, the task returns before building a request, so no service call is
            // attempted.
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }
            // Entries in value pair with paramNames by position: the token first, then the id.
            ArrayList<Object> value = new ArrayList<Object>();
            String method = null;
            String[] paramNames = null;

            // userid wins when both extras are present. With neither, no request is sent.
            if (!TextUtils.isEmpty(userid)) {
                method = "getUser";
                value.add(userLogin.getToken());
                value.add(userid);
                paramNames = new String[]{"token", "userid"};
            } else if (!TextUtils.isEmpty(customerid)) {
                method = "getCustomer";
                value.add(userLogin.getToken());
                value.add(customerid);
                paramNames = new String[]{"token", "customerid"};
            } else {
                return FAILUER;
            }

            // A null or empty reply counts as a failed call, because TextUtils.isEmpty is true for
            // both.
            String result = GsoapUtils.call(activity, method, paramNames, value);
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, method + " failed.");
                return FAILUER;
            }

            L.i(TAG, method + " " + result);

            try {
                JSONObject jsonResult = new JSONObject(result);
                // optInt gives 0 when "result" is missing or not numeric, so such a reply takes
                // the success path.
                int res = jsonResult.optInt("result");
                if (0 == res) {
                    if (!TextUtils.isEmpty(userid)) {
                        // The userid extra must be a decimal integer string here for parseInt to
                        // succeed.
                        user.setUserid(Integer.parseInt(userid));
                    } else {
                        // When the profile is loaded by customerid, the userid comes from the
                        // reply. If the reply has none, optInt gives 0 and the buttons keep
                        // treating the profile as not loaded.
                        user.setUserid(jsonResult.optInt("userid"));
                    }
                    // optString returns an empty string for a missing key, so absent fields show
                    // as blank text instead of failing.
                    user.setCustomerid(jsonResult.optString("customerid"));
                    user.setCellphone(jsonResult.optString("cellphone"));
                    user.setNickname(jsonResult.optString("nickname"));
                    user.setSex(jsonResult.optString("sex"));
                    user.setAge(jsonResult.optInt("age"));
                    user.setAvatar(jsonResult.optString("avatar"));
                    return SUCCESS;
                } else if (104 == res) {
                    return TOKEN_ERROR;
                } else if (100 == res) {
                    return FAILUER;
                }
            } catch (JSONException e) {
                L.e(TAG, "Json parse failed.");
                e.printStackTrace();
                return FAILUER;
            }
            // Any other result code reaches this line and also ends as FAILUER.
            return FAILUER;
        }

        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // Only FAILUER and NO_NETWORKS_FOUND show a toast. TOKEN_ERROR just closes the dialog.
            if (result == SUCCESS) {
                updateView(user);
            } else {
                if (result == FAILUER) {
                    T.showShort(activity, R.string.load_failed);
                } else if (result == NO_NETWORKS_FOUND) {
                    T.showShort(activity, R.string.no_network);
                }
            }
        }
    }

}
