/*
 * Shows the person to be called with a pricing guide, and asks the service to place a call when
 * the dial button is tapped. onCreate reads the user and order extras and sets up the screen only
 * when a user is present. bindData picks the guide text from the login status and the order. Each
 * tap starts a DialTask that checks the network, sends ctimakecall with eleven positional values
 * built from userLogin, user and order, and maps the reply's result code to a local outcome.
 * onPostExecute closes the dialog and shows a toast for that outcome.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialActivity extends Activity {

    private final String TAG = "DialActivity";

    private Activity activity;

    /**
     * Supplies the token, caller, own cellphone, status and fixed price used by both the guide
     * text and the call request.
     */
    private UserLogin userLogin;
    /**
     * Required for the screen to open. The order may be null, and every use of it checks for that.
     */
    private User user;
    private Order order;

    private TextView tvNickname;
    private ImageView ivAvatar;
    private ImageButton ibDial;
    private TextView tvFixPrice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dial);

        Intent intent = getIntent();
        // getSerializableExtra returns null when the extra is absent, which triggers the early
        // close below.
        user = (User) intent.getSerializableExtra("user");
        order = (Order) intent.getSerializableExtra("order");
        // With no user there is no one to call, so the screen closes before any view is bound.
        if (user == null) {
            // activity is not yet initialised here
            T.showShort(this, R.string.dial_failed);
            // finish does not stop onCreate from running; the else branch is what keeps views and
            // listeners from being set up for a missing user.
            finish();
        } else {

            initVariable();
            initView();
            setListeners();
            bindData();
        }
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        activity = this;
        userLogin = App.getInstance().getUserLogin(activity);
    }

    private void initView() {
        new HeaderView(this, findViewById(R.id.id_header_title), R.string.common_dial);
        ivAvatar = (ImageView) findViewById(R.id.iv_layout_avatar);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);

        tvFixPrice = (TextView) findViewById(R.id.tv_fixed_price);

        ibDial = (ImageButton) findViewById(R.id.ib_dial);
    }

    private void setListeners() {
        ibDial.setOnClickListener(onClickListener);
    }

    /**
     * Runs once in onCreate after initView, so the text views it fills are already found.
     */
    private void bindData() {
        tvNickname.setText(user.getNickname());
        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoaderUtils.getInstance().displayImage(user.getAvatar(), ivAvatar);
        }

        // The multi-party guide is used only for status 0 with an order of type 1 and status 3.
        // Every other case shows the fixed price alone.
        if (userLogin.getStatus() == 0 && order != null && 1 == order.getType() && 3 == order
                .getStatus()) {
            // getPriceFix is split by 100 into whole and fractional parts, so 250 gives 2 and 50
            // and 5 gives 0 and 5. The format string decides any zero padding.
            String guide = String.format(getString(R.string.mutil_party_call_guide), userLogin
                    .getPriceFix() / 100, userLogin.getPriceFix() % 100, order.getPrice());
            tvFixPrice.setText(guide);
        } else {
            // Same split of getPriceFix into whole and fractional parts as above, but without an
            // order price.
            String guide = String.format(getString(R.string.fixed_price_guide), userLogin
                    .getPriceFix() / 100, userLogin.getPriceFix() % 100);
            tvFixPrice.setText(guide);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tap starts a new DialTask.
            new DialTask().execute();
        }
    };

    /**
     * Places a call through ctimakecall.
     */
    private class DialTask extends AsyncTask<String, Integer, Integer> {

        /**
         * A new dialog belongs to each DialTask, so overlapping taps each show and dismiss their
         * own.
         */
        private Dialog dialog;

        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int ERROR_PARAM = 4;
        private final int LOW_BALANCE = 5;

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_dial);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Without a connection the task returns before building the request.
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }
            ArrayList<Object> value = new ArrayList<Object>();
            String method = null;
            String[] paramNames = null;

            // value must line up with paramNames by position, 11 entries each. The null entries hold
            // slots open.
            method = "ctimakecall";
            value.clear();
            // The order is token, caller, called, callguid, cellphone, role; "called" takes the
            // other user's cellphone and "cellphone" takes the logged-in user's.
            value.add(userLogin.getToken());
            value.add(userLogin.getCaller());
            value.add(user.getCellphone());
            // callguid is sent empty and role is sent as null.
            value.add("");
            value.add(userLogin.getCellphone());
            value.add(null);
            // Order fields go out only for status 0. price_fix is sent in both branches.
            if (userLogin.getStatus() == 0 ) {
                // Each order slot becomes null when there is no order. Numeric fields go out as
                // strings, so type 1, status 3 are sent as "1" and "3".
                value.add(order == null ? null : order.getId());
                value.add(order == null ? null : String.valueOf(order.getType()));
                // Added as returned by getPriceFix, not turned into a string like the order
                // fields.
                value.add(userLogin.getPriceFix());
                value.add(order == null ? null : String.valueOf(order.getPrice()));
                value.add(order == null ? null : String.valueOf(order.getStatus()));
            } else {//当前身份为翻译
                // Keeps the four order slots present as null so the later values stay aligned with
                // paramNames.
                value.add(null);
                value.add(null);
                value.add(userLogin.getPriceFix());
                value.add(null);
                value.add(null);
            }
            paramNames = new String[]{"token", "caller", "called", "callguid", "cellphone", "role",
                    "orderid", "ordertype", "price_fix", "price", "orderstatus"};

            // A null or empty reply is treated as a failed call.
            String result = GsoapUtils.call(activity, method, paramNames, value);
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, method + " failed.");
                return FAILUER;
            }

            L.i(TAG, method + " " + result);

            try {
                JSONObject jsonResult = new JSONObject(result);
                // Reply code 0 maps to SUCCESS, 104 to TOKEN_ERROR and 106 to LOW_BALANCE.
                int res = jsonResult.optInt("result");
                if (0 == res) {
                    return SUCCESS;
                } else if (104 == res) {
                    return TOKEN_ERROR;
                } else if (106 == res) {
                    return LOW_BALANCE;
                }
            } catch (JSONException e) {
                L.e(TAG, "Json parse failed.");
                e.printStackTrace();
                return FAILUER;
            }
            // Any other result code, and any branch above that did not return, ends here as
            // FAILUER.
            return FAILUER;
        }

        /**
         * Success and low balance show long toasts and the rest show short ones. Any code not
         * matched here falls through to the dial_failed message.
         */
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            if (result == SUCCESS) {
                T.showLong(activity, R.string.dial_success);
            } else if (result == LOW_BALANCE) {
                T.showLong(activity, R.string.low_balance_to_dial);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            } else if (result == ERROR_PARAM) {
                T.showShort(activity, R.string.unknown_error);
            } else {
                T.showShort(activity, R.string.dial_failed);
            }
        }
    }

}
