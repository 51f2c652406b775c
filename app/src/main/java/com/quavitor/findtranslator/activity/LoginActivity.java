/*
 * Signs the user in with a phone number and password. The form is pre-filled from the
 * "application-configs" preferences and from the result the registration screen returns. The login
 * button checks the fields first and then starts LoginTask, which copies the fields on the main
 * thread and calls LibLogin in the background. A successful login saves the settings and the
 * RongCloud token, then uses the user's status to choose between the main screen, the apply-failed
 * screen and a message. Register opens RegisterActivity for a result, and forgot-password opens
 * ValidateCellphoneActivity.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.LibLogin;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;

/**
 * 功能：用户登录
 **/
public class LoginActivity extends Activity {
    private Activity activity; // 本activity
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it covers exactly one
     * login request.
     */
    private Dialog dialog; // 登录进度消息框

    // 视图
    private EditText etCellphone; // 手机号码
    private EditText etPassword; // 密码
    private TextView tvFailure; // 登录失败提示文本
    private CheckBox cbAutoLogin; // 自动登录复选框
    private Button btnLogin; // 登录按钮
    private Button btnRegister; // 注册按钮
    private Button btnForgotPassword; // 忘记密码按钮

    // 设置
    private Boolean settingAutoLogin; // 是否自动登录
    private String settingCellphone; // 手机号码
    /**
     * Empty unless auto-login was checked at the last successful login, because saveSettings
     * stores the password only in that case.
     */
    private String settingPassword;  // 密码

    // 请求码
    public final static int REQUEST_REG_SUCCESS = 1; // 注册成功

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;

        initVariable(); // 变量初始化
        initView(); // 视图初始化
        setListeners(); // 视图事件监听
        bindData(); // 视图数据绑定
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 功能：变量初始化.
     */
    private void initVariable() {
        SharedPreferences settings = getSharedPreferences("application-configs",
                Activity.MODE_PRIVATE);
        settingAutoLogin = settings.getBoolean("AUTO_LOGIN", false);
        settingCellphone = settings.getString("CELLPHONE", "");
        settingPassword = settings.getString("PASSWORD", "");
    }

    /**
     * 功能：视图初始化.
     */
    private void initView() {
        etCellphone = (EditText) findViewById(R.id.et_login_cellphone);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        cbAutoLogin = (CheckBox) findViewById(R.id.cb_auto_login);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnRegister = (Button) findViewById(R.id.btn_login_register);
        btnForgotPassword = (Button) findViewById(R.id.btn_forgot_password);
        tvFailure = (TextView) findViewById(R.id.tv_login_failure);
    }

    /**
     * 功能：视图事件监听.
     */
    private void setListeners() {
        btnLogin.setOnClickListener(onClickListener);
        btnRegister.setOnClickListener(onClickListener);
        btnForgotPassword.setOnClickListener(onClickListener);
    }

    /**
     * 功能：视图数据绑定.
     */
    private void bindData() {
        etCellphone.setText(settingCellphone);
        etPassword.setText(settingPassword);
        cbAutoLogin.setChecked(settingAutoLogin);
        // The failure text appears only when the starting intent carries a non-zero
        // "login_result"; with no extra the default of 0 keeps it hidden.
        tvFailure.setVisibility(getIntent().getIntExtra("login_result", 0) != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 功能：注册成功后回填手机号码和密码.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fills in only the fields the registration result supplies; if RegisterActivity returns
        // no data, the form stays as it was.
        if (requestCode == REQUEST_REG_SUCCESS && data != null) {
            etCellphone.setText(data.getStringExtra("cellphone"));
            etPassword.setText(data.getStringExtra("password"));
        }
    }

    /**
     * 功能：视图事件监听.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_login: { // 登录
                    // Checks run in order: the phone number must be filled, then pass
                    // Tools.isMobileNO, then the password must be filled. Only the first failing
                    // check shows a message, and the task starts only when all three pass.
                    if (TextUtils.isEmpty(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.please_fill_cellphone);
                    } else if (!Tools.isMobileNO(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.cellphone_error);
                    } else if (TextUtils.isEmpty(etPassword.getText().toString())) {
                        T.showShort(activity, R.string.please_fill_password);
                    } else {
                        new LoginTask().execute();
                    }
                    break;
                }
                case R.id.btn_login_register: { // 注册
                    Intent intent = new Intent();
                    intent.setClass(activity, RegisterActivity.class);
                    startActivityForResult(intent, REQUEST_REG_SUCCESS);
                    break;
                }
                case R.id.btn_forgot_password: { // 忘记密码
                    Intent intent = new Intent(activity, ValidateCellphoneActivity.class);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 功能：登录成功后存储设置
     */
    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences("application-configs",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AUTO_LOGIN", cbAutoLogin.isChecked());
        editor.putString("CELLPHONE", etCellphone.getText().toString());
        // With auto-login off, the password is overwritten with an empty string, so a password
        // saved earlier does not survive. The phone number is saved either way.
        editor.putString("PASSWORD", cbAutoLogin.isChecked() ? etPassword.getText().toString() : "");
        editor.commit();
    }

    /**
     * Copies the RongCloud token from the login record App holds into FTContext's preferences. It
     * is called only after LibLogin returns SUCCESS.
     */
    private void saveRongCloud() {
        SharedPreferences.Editor edit = FTContext.getInstance().getSharedPreferences().edit();
        edit.putString("RONGCLOUD_TOKEN", App.getInstance().getUserLogin(activity).getTokenRongcloud());
        edit.apply();
    }

    /**
     * 功能：用户登录.
     */
    private class LoginTask extends AsyncTask<String, Integer, Integer> {
        private String cellphone;
        private String password;

        @Override
        protected void onPreExecute() {
            // The field values are read here on the main thread, because doInBackground must not
            // touch views.
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_logining);
            dialog.show();
            cellphone = etCellphone.getText().toString();
            password = etPassword.getText().toString();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                // With no connection, LibLogin is never called and its NO_NETWORKS_FOUND code is
                // reused.
                return LibLogin.NO_NETWORKS_FOUND;
            }

            return LibLogin.isUserLogin(activity, cellphone, password); // 登录成功0，登录失败1，手机号未注册2，密码错误3
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // Settings are saved for every successful login, before the status check, so they are
            // stored even when the status blocks entry.
            if (result == LibLogin.SUCCESS) {
                saveSettings(); // 保存用户名，自动登录时保存密码
                int status = App.getInstance().getUserLogin(activity).getStatus();
                // Status 0 or 2 saves the token, opens MainActivity and closes this screen. Status
                // 3 opens ApplyFailedActivity but keeps this screen open. Status 1 shows the
                // on-check message, and any other status shows the generic failure.
                switch (status) {
                    case 0:
                    case 2: {

                        // 将融云token保存
                        saveRongCloud();

                        Intent mainIntent = new Intent(activity, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                        break;
                    }

                    case 3: {
                        Intent intent = new Intent(activity, ApplyFailedActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case 1: {
                        T.showShort(activity, R.string.user_on_check);
                        break;
                    }

                    default: {
                        T.showShort(activity, R.string.user_login_failed);
                        break;
                    }
                }
            } else if (result == LibLogin.FAILUER) {
                T.showShort(activity, R.string.user_login_failed);
            } else if (result == LibLogin.PASSWORD_ERROR) {
                T.showShort(activity, R.string.password_error);
                // A wrong password clears only the password field; an unregistered number clears
                // both fields.
                etPassword.setText("");
            } else if (result == LibLogin.UNREGISTER) {
                T.showShort(activity, R.string.cellphone_unregister);
                etCellphone.setText("");
                etPassword.setText("");
            } else if (result == LibLogin.NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            } else {
                T.showShort(activity, R.string.user_login_failed);
            }
        }
    }
}
