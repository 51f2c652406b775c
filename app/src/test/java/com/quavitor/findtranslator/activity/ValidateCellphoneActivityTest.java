/*
 * Runs the password-reset screens under Robolectric against the backend rule. The first test walks
 * the happy path: from the login screen's forgotten-password button, through the SMS code screen
 * and the new-password screen, and back to login. It then asks the server directly whether the old
 * and new passwords work. The second test stays on the code screen and checks three cases that
 * must all keep the user there: no code requested, a wrong code, and a right code paired with
 * another number.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.utils.LibLogin;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidateCellphoneActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        LoginActivity login = Ui.start(LoginActivity.class);
        login.findViewById(R.id.btn_forgot_password).performClick();
        // The code screen is built from the intent the login screen fired, so it receives whatever
        // extras login attached to it.
        ValidateCellphoneActivity screen = Ui.start(ValidateCellphoneActivity.class,
                shadowOf(login).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.et_cellphone)).setText("13800000001");
        Button send = (Button) screen.findViewById(R.id.btn_get_smscode);
        send.performClick();
        Ui.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The button becomes a countdown once the send is confirmed. Idling the main looper for
        // the full sixty seconds must restore the resend label, so a longer countdown, or one not
        // driven by the main looper, fails here.
        assertEquals("60秒", send.getText().toString());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新获取", send.getText().toString());
        ((EditText) screen.findViewById(R.id.et_smscode)).setText(backEnd.server.lastSms("13800000001"));
        screen.findViewById(R.id.btn_next).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        // The new-password screen learns which account to reset only through this extra.
        assertEquals("13800000001", next.getStringExtra("cellphone"));
        UpdatePasswordActivity update = Ui.start(UpdatePasswordActivity.class, next);
        ((EditText) update.findViewById(R.id.et_new_password)).setText("newpass1");
        ((EditText) update.findViewById(R.id.et_confirm_new_password)).setText("newpass1");
        update.findViewById(R.id.btn_change_password).performClick();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码重置成功，请重新登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent back = shadowOf(update).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Login is reached with CLEAR_TOP so the reset screens above it leave the back stack. The
        // mask isolates that flag from any others the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Login is checked against the server: the older password is refused and the new one
        // accepted. This proves the change was stored, not just shown.
        assertEquals(LibLogin.PASSWORD_ERROR, LibLogin.isUserLogin(update, "13800000001", "123456"));
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(update, "13800000001", "newpass1"));
    }

    @Test
    public void missingOrWrongCodeKeepsTheUserHere() {
        ValidateCellphoneActivity screen = Ui.start(ValidateCellphoneActivity.class);
        ((EditText) screen.findViewById(R.id.et_cellphone)).setText("13800000001");
        screen.findViewById(R.id.btn_next).performClick();
        // With no code ever requested, pressing next reports the code as expired rather than
        // wrong.
        assertEquals("验证码已过期，请重新获取", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_get_smscode).performClick();
        Ui.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String code = backEnd.server.lastSms("13800000001");
        ((EditText) screen.findViewById(R.id.et_smscode)).setText(code.equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_smscode)).setText(code);
        ((EditText) screen.findViewById(R.id.et_cellphone)).setText("13900000001");
        screen.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
