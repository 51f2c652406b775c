/*
 * Exercises registration, which starts from the login screen and goes through the SMS code, the
 * agency choice and the dialog showing the issued password. It also covers the local and server
 * refusals along the way. The first test hands the register screen's result back into
 * LoginActivity with receiveResult, so that the number and password it fills in can be used to log
 * in. The second test walks a single screen through each refusal in turn and ends by checking that
 * the server changed no account. sendCode is shared by both tests and returns the four-digit code
 * the server recorded for a number.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void registerWithAnAgencyShowsTheIssuedPasswordThatLogsIn() throws Exception {
        LoginActivity login = Ui.start(LoginActivity.class);
        login.findViewById(R.id.btn_login_register).performClick();
        // The register screen must be opened for a result under REQUEST_REG_SUCCESS. That result
        // is how the login screen later gets the number and password.
        assertEquals(LoginActivity.REQUEST_REG_SUCCESS, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        Intent started = shadowOf(login).getNextStartedActivity();
        RegisterActivity screen = Ui.start(RegisterActivity.class, started);
        String code = sendCode(screen, "13700000009");

        // Ticking the agency box starts loading the agency list. The spinner has no adapter until
        // that load ends, hence the wait.
        screen.findViewById(R.id.cb_agency_recommended).performClick();
        Spinner agency = (Spinner) screen.findViewById(R.id.sp_agency_recommended);
        Ui.waitFor(() -> agency.getAdapter() != null);
        assertEquals("上海言信翻译社", agency.getAdapter().getItem(1));
        // Index 1 is selected, and the account assertions below expect organization 2 for it.
        agency.setSelection(1);
        ((EditText) screen.findViewById(R.id.et_register_smscode)).setText(code);
        screen.findViewById(R.id.btn_register).performClick();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        JSONObject account = backEnd.server.user("13700000009");
        // The server creates the account with status 0 and a password of its own. The test reads
        // that password back instead of fixing one.
        assertEquals(2, account.getInt("organization"));
        assertEquals(0, account.getInt("status"));
        String password = account.getString("password");
        assertEquals("注册成功", shadowOf(dialog).getTitle().toString());
        // The dialog message holds the number and the issued password on two lines, joined by a
        // newline.
        assertEquals("手机号：13700000009\n密码：" + password, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(screen::isFinishing);
        // Robolectric does not pass results between activities by itself. The finished screen's
        // result code and intent are therefore handed to the login screen by hand before its
        // fields are read.
        shadowOf(login).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("13700000009", Ui.text(login, R.id.et_login_cellphone));
        assertEquals(password, Ui.text(login, R.id.et_login_password));

        login.findViewById(R.id.btn_login).performClick();
        Ui.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badNumberCodeOrRegisteredNumberIsRefused() throws Exception {
        RegisterActivity screen = Ui.start(RegisterActivity.class);
        Button send = (Button) screen.findViewById(R.id.btn_register_get_smscode);
        send.performClick();
        // Each local check fires before any network call, so these toasts are read without
        // waiting. The empty number is refused first, then a seven-digit number fails the format
        // check.
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_register_cellphone)).setText("1380000");
        send.performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_register_cellphone)).setText("13800000001");
        screen.findViewById(R.id.btn_register).performClick();
        // Registering before any code has been requested is reported as an expired code.
        assertEquals("验证码已过期，请重新获取", ShadowToast.getTextOfLatestToast());

        String code = sendCode(screen, "13800000001");
        // After a send, the button shows a 60-second countdown and is not clickable. Idling the
        // main looper for 60 seconds runs the countdown out and enables the button again.
        assertEquals("60秒", send.getText().toString());
        assertFalse(send.isClickable());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新获取", send.getText().toString());
        assertTrue(send.isClickable());

        EditText smsCode = (EditText) screen.findViewById(R.id.et_register_smscode);
        // Chooses a four-digit value that is sure to differ from the real code, so the wrong-code
        // toast cannot pass by chance.
        smsCode.setText(code.equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        smsCode.setText(code);
        EditText cellphone = (EditText) screen.findViewById(R.id.et_register_cellphone);
        // The number is switched to one the code was not sent to. The later assertNull on this
        // number shows the click created no account.
        cellphone.setText("13700000009");
        screen.findViewById(R.id.btn_register).performClick();
        cellphone.setText("13800000001");
        View agency = screen.findViewById(R.id.cb_agency_recommended);
        // With the agency box ticked, register is refused with the agency-list toast. Clicking the
        // box again unticks it, so the next register click reaches the server.
        agency.performClick();
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals("代理商列表加载失败", ShadowToast.getTextOfLatestToast());
        agency.performClick();
        screen.findViewById(R.id.btn_register).performClick();
        // This is the only refusal that comes from the server, for a number that already has an
        // account, so it alone is waited for.
        Ui.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The existing account keeps its seeded password, and the other number never got an
        // account.
        assertEquals("123456", backEnd.server.user("13800000001").getString("password"));
        assertNull(backEnd.server.user("13700000009"));
    }

    /** Types the number, asks for a code and reads it back from the SMS gateway. */
    private String sendCode(RegisterActivity screen, String cellphone) {
        ((EditText) screen.findViewById(R.id.et_register_cellphone)).setText(cellphone);
        screen.findViewById(R.id.btn_register_get_smscode).performClick();
        Ui.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Reads back the code the server recorded as sent to this number; the test only requires
        // it to be four digits.
        String code = backEnd.server.lastSms(cellphone);
        assertTrue(code.matches("\\d{4}"));
        return code;
    }
}
