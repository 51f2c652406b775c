/*
 * Drives the password-change screen against the BackEnd rule's server and checks two outcomes. A
 * valid change is stored and leads back through a fresh login to MainActivity. A blank or wrong
 * old password leaves the stored password as it was. Each test logs in with Ui.login, starts the
 * screen, fills all three fields through type, then reads the result from the latest dialog or
 * toast and from backEnd.server.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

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
public class PasswordActivityTest {
    /**
     * JUnit builds a new test instance, and so a new BackEnd, for every test method. The second
     * test's check that the password is still 123456 depends on the first test's change not
     * carrying over.
     */
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void changedPasswordLogsInAgain() throws Exception {
        Ui.login("13900000001");
        PasswordActivity screen = Ui.start(PasswordActivity.class);
        type(screen, "123456", "secret88", "secret88");
        // The success dialog only appears after the server answers, so the test waits for it
        // instead of reading it at once.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码修改成功，请重新登录", shadowOf(dialog).getMessage().toString());
        // Checked while the dialog is still open: by the time the dialog shows, the server already
        // holds the new password.
        assertEquals("secret88", backEnd.server.user("13900000001").getString("password"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must start LoginActivity. The intent is only peeked during the wait
        // and is taken by getNextStartedActivity afterwards.
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the intent the password screen produced. Reaching
        // MainActivity with the new password shows the change took effect end to end.
        LoginActivity login = Ui.start(LoginActivity.class, next);
        ((EditText) login.findViewById(R.id.et_login_cellphone)).setText("13900000001");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret88");
        login.findViewById(R.id.btn_login).performClick();
        Ui.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingFieldsOrWrongOldPasswordChangeNothing() throws Exception {
        Ui.login("13800000001");
        PasswordActivity screen = Ui.start(PasswordActivity.class);
        // With a blank old password the toast is read straight away, without waiting, so this
        // refusal comes before any server call.
        type(screen, "", "secret88", "secret88");
        assertEquals("请完整填写密码信息", ShadowToast.getTextOfLatestToast());
        type(screen, "654321", "secret88", "secret88");
        // A filled-in but wrong old password does reach the server, so the failure toast arrives
        // later and has to be waited for.
        Ui.waitFor(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("123456", backEnd.server.user("13800000001").getString("password"));
    }

    /**
     * Sets the old, new and confirmation fields in that order, then taps the change button. The
     * click runs the screen's checks on whatever text is set at that moment.
     */
    private static void type(PasswordActivity screen, String old, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_confirm_new_password)).setText(confirm);
        screen.findViewById(R.id.btn_change_password).performClick();
    }
}
