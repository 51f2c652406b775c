/*
 * Walks the password reset screen through its refusals for a number the back end does not know.
 * type() fills both password fields and presses the change button. The length check, the match
 * check and the server's answer for the unknown number come in that order.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void badPasswordsAndUnknownNumberAreRefused() throws Exception {
        UpdatePasswordActivity screen = Ui.start(UpdatePasswordActivity.class,
                new Intent(App.getInstance(), UpdatePasswordActivity.class).putExtra("cellphone", "13700000000"));
        type(screen, "12345", "12345");
        // Five characters is below the six-character minimum.
        assertEquals("密码长度应为6-32位", ShadowToast.getTextOfLatestToast());
        type(screen, "1234567", "7654321");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // A mismatch also clears the confirmation field.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_confirm_new_password)).getText().toString());
        type(screen, "1234567", "1234567");
        Ui.waitFor(() -> "手机号码不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The server's refusal shows only a toast, no dialog, and creates no user.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(backEnd.server.user("13700000000"));
    }

    private static void type(UpdatePasswordActivity screen, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_confirm_new_password)).setText(confirm);
        screen.findViewById(R.id.btn_change_password).performClick();
    }
}
