/*
 * Runs phone-number verification by SMS before opening the password-update screen. Tapping the
 * send button validates the number, builds a four-digit code locally, and hands it to SendSMSTask,
 * which sends it in the background and, on the UI thread, records the send time and starts a
 * 60-second TimeCount that locks the button. Tapping next checks the number again, the ten-minute
 * expiry, and that both the code and the number match what was sent, then opens
 * UpdatePasswordActivity. SMSCode, SMSCellphone and sendTime are the state shared between the
 * click handler and the task.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.HttpPost;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * 验证手机号码
 */
public class ValidateCellphoneActivity extends Activity {

    // 变量定义
    private Activity activity;
    private EditText etCellphone;
    private EditText etSMSCode;
    private Button   btnSendSMSCode;
    private Button   btnNext;

    /**
     * Starts empty and is rebuilt on every send, so only the most recently sent code is accepted.
     */
    private String SMSCode = "";
    private String SMSCellphone; // 验证码发往的手机号码
    /**
     * Stays 0 until a send succeeds and is reset to 0 when one fails; with 0, the elapsed time in
     * the expiry check is far larger than DURATION_TIME, so next reports the code as expired.
     */
    private long sendTime;
    /**
     * 10 * 60 * 1000 = 600000 ms, so a code is valid for ten minutes after a successful send.
     */
    private final int DURATION_TIME = 10 * 60 * 1000;

    /**
     * 重写父类方法
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_cellphone);

        // 变量初始化
        initVariable();

        // 控件初始化
        initView();

        // 监听器设置
        setListeners();

        // 数据绑定
        bindData();
    }

    /**
     * 变量初始化
     */
    private void initVariable() {
        activity = this;
    }

    /**
     * 控件初始化
     */
    private void initView() {
        // 标题栏
        new HeaderView(activity, findViewById(R.id.id_header_title), R.string.validate_cellphone);

        etCellphone = (EditText)findViewById(R.id.et_cellphone);
        etSMSCode = (EditText)findViewById(R.id.et_smscode);
        btnSendSMSCode = (Button)findViewById(R.id.btn_get_smscode);
        btnNext = (Button)findViewById(R.id.btn_next);
    }

    /**
     * 监听器设置
     */
    private void setListeners() {
        // Must run after initView, because the listeners are attached to the views found there.
        btnSendSMSCode.setOnClickListener(onClickListener);
        btnNext.setOnClickListener(onClickListener);
        etCellphone.addTextChangedListener(textWatcher);
    }

    /**
     * 数据绑定
     */
    private void bindData() {

    }

    /**
     * TextWatcher
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // Captured before each edit so afterTextChanged can read its length.
        private CharSequence temp; // 监视的修饰前的字符数据

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // More than 7 characters turns the send button red and 7 or fewer turns it gray. For
            // example, typing an 8th digit switches it to red. Only the colour changes here;
            // clicking is still allowed either way.
            if (temp.length() > 7) {
                btnSendSMSCode.setTextColor(activity.getResources().getColor(R.color.text_red));
            }
            else {
                btnSendSMSCode.setTextColor(activity.getResources().getColor(R.color.text_gray));
            }
        }
    };

    /**
     * OnClickListener
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_get_smscode:
                    if (TextUtils.isEmpty(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.please_fill_cellphone);
                        return;
                    }

                    if (!Tools.isMobileNO(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.cellphone_error);
                        return;
                    }

                    // 生成4位验证码
                    SMSCode = "";
                    // Remembered at send time so step 3 can reject a code if the number field is
                    // edited afterwards.
                    SMSCellphone = etCellphone.getText().toString();
                    SecureRandom random = new SecureRandom();
                    // Each pass appends one digit from 0 to 9 as text, so leading zeros are kept:
                    // digits 0, 4, 4, 1 give "0441".
                    for (int i = 0; i< 4; ++i) {
                        SMSCode += random.nextInt(10);
                    }
                    // The code is already stored in SMSCode, but sendTime is only set once the
                    // task finishes in onPostExecute.
                    new SendSMSTask().execute();

                    break;
                case R.id.btn_next:
                    // 1.检测手机号码
                    if (TextUtils.isEmpty(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.please_fill_cellphone);
                        return;
                    }

                    if (!Tools.isMobileNO(etCellphone.getText().toString())) {
                        T.showShort(activity, R.string.cellphone_error);
                        return;
                    }

                    // 2.检测验证码是否过期
                    if (System.currentTimeMillis() - sendTime > DURATION_TIME) {
                        T.showShort(activity, R.string.sms_code_expire);
                        return;
                    }

                    // 3.检测验证码
                    if (!SMSCode.equals(etSMSCode.getText().toString())
                            || !etCellphone.getText().toString().equals(SMSCellphone)) {
                        T.showShort(activity, R.string.sms_code_error);
                        return;
                    }

                    // 4.进入修改密码界面
                    Intent intent = new Intent(activity, UpdatePasswordActivity.class);
                    // At this point step 3 has confirmed this value equals SMSCellphone.
                    intent.putExtra("cellphone", etCellphone.getText().toString());
                    startActivity(intent);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 发送验证码
     */
    private class SendSMSTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Result codes used only between doInBackground and onPostExecute.
         */
        private final int SEND_SMS_SUCCESS = 0;
        private final int SEND_SMS_FAILUER = 1;
        private final int NO_NETWORKS_FOUND = 2;

        @Override
        protected Integer doInBackground(String... params) {
            int result;
            // 检测网络
            NetUtils netUtils = new NetUtils(activity);
            // With no connection the HTTP call is skipped entirely.
            if (!netUtils.isConnectingToInternet()) {
                result = NO_NETWORKS_FOUND;
            }
            else {
                try {
                    HttpPost.sendSMS(etCellphone.getText().toString(), SMSCode);
                    result = SEND_SMS_SUCCESS;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result = SEND_SMS_FAILUER;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed send clears any earlier timestamp, so an older code that was sent
            // successfully is then treated as expired as well.
            sendTime = result == SEND_SMS_SUCCESS ? System.currentTimeMillis() : 0;

            if (result == SEND_SMS_SUCCESS) {
                T.showShort(activity, R.string.sms_code_send_success);
                // Runs for 60 s with a tick every second and locks the send button until it
                // finishes.
                new TimeCount(60 * 1000, 1000).start();
            }
            else if (result == SEND_SMS_FAILUER) {
                T.showShort(activity, R.string.sms_code_send_failure);
            }
            else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            }
        }
    }

    /**
     * 自定义倒计时
     */
    private class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btnSendSMSCode.setClickable(false);
            // Integer division truncates: 45999 ms left shows "45秒".
            btnSendSMSCode.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // Unlocks the button and changes its label to the resend text.
            btnSendSMSCode.setClickable(true);
            btnSendSMSCode.setText(R.string.sms_code_resend);
        }
    }
}
