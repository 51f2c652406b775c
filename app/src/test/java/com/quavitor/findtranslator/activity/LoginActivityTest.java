/*
 * Robolectric tests of the login screen against a local back end supplied by the BackEnd rule.
 * Each test fills the cellphone and password fields through logIn, clicks the button, and then
 * waits on what the screen produces: a started activity, a toast, or values in the
 * "application-configs" preferences. Form checks are expected before any network call. Answers
 * from the back end arrive asynchronously, so those tests poll with Ui.waitFor.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The rule gives every test the same starting accounts, such as a customer on 13800000001 and
     * a translator on 13900000001, both with password 123456.
     */
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void customerAndTranslatorReachTheMainScreen() {
        // These are read straight from the preferences file the login writes, so the test sees
        // exactly what was persisted.
        SharedPreferences settings = App.getInstance().getSharedPreferences("application-configs", Context.MODE_PRIVATE);
        // The customer logs in first with auto-login off and the translator second with it on.
        // Because the translator's login is the last one written, the checks after the loop expect
        // its values.
        for (String cellphone : new String[]{"13800000001", "13900000001"}) {
            LoginActivity screen = Ui.start(LoginActivity.class);
            ((CheckBox) screen.findViewById(R.id.cb_auto_login)).setChecked(cellphone.startsWith("139"));
            logIn(screen, cellphone, "123456");
            // The start comes back asynchronously, so the test polls with peek, which leaves the
            // intent queued; the get on the next line then takes it.
            Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            assertEquals(cellphone, App.getInstance().getUserLogin(screen).getCellphone());
            // The password is kept only when auto-login is ticked. After the customer's login it
            // stays empty; after the translator's it is 123456.
            assertEquals(cellphone.startsWith("139") ? "123456" : "", settings.getString("PASSWORD", ""));
        }
        assertTrue(settings.getBoolean("AUTO_LOGIN", false));
        assertEquals("13900000001", settings.getString("CELLPHONE", ""));
        assertEquals("123456", settings.getString("PASSWORD", ""));
    }

    @Test
    public void formErrorsAreToldBeforeAnyCall() {
        LoginActivity screen = Ui.start(LoginActivity.class);
        // Each row holds a cellphone, a password and the expected toast. The cases are an empty
        // number, ten digits, eleven digits not starting with 1, and an empty password.
        for (String[] input : new String[][]{{"", "123456", "请输入手机号码"}, {"1380000000", "123456", "手机号码格式不正确"},
                {"23800000001", "123456", "手机号码格式不正确"}, {"13800000001", "", "请输入密码"}}) {
            logIn(screen, input[0], input[1]);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        // Nothing started and no stored login prove that the checks stopped before any call
        // reached the back end.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(App.getInstance().getUserLogin(screen));
    }

    @Test
    public void wrongPasswordAndUnregisteredNumberAreTold() {
        LoginActivity screen = Ui.start(LoginActivity.class);
        logIn(screen, "13800000001", "654321");
        // A wrong password keeps the number and clears only the password field. An unregistered
        // number clears the number field instead.
        Ui.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000001", text(screen, R.id.et_login_cellphone));
        assertEquals("", text(screen, R.id.et_login_password));
        logIn(screen, "13700000000", "123456");
        Ui.waitFor(() -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(screen, R.id.et_login_cellphone));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void applicationUnderReviewIsToldAndARejectedOneOpensTheResult() throws Exception {
        // The translator application is made through the back end directly with the customer's
        // token; a result of 0 means it was accepted for review.
        assertEquals(0, Ui.call(Ui.token("13800000001"), "applyTranslator", "name", "张三").getInt("result"));
        LoginActivity screen = Ui.start(LoginActivity.class);
        logIn(screen, "13800000001", "123456");
        Ui.waitFor(() -> "您的译员申请正在审核中".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Rejecting the application changes the next login: instead of a toast, it opens
        // ApplyFailedActivity and leaves the login screen running.
        Ui.review("userid=10001&approve=false&description=no");
        logIn(screen, "13800000001", "123456");
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ApplyFailedActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(screen.isFinishing());
    }

    /**
     * Only triggers the login and returns at once; callers wait for the asynchronous outcome
     * themselves.
     */
    private static void logIn(LoginActivity screen, String cellphone, String password) {
        ((EditText) screen.findViewById(R.id.et_login_cellphone)).setText(cellphone);
        ((EditText) screen.findViewById(R.id.et_login_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
    }

    private static String text(LoginActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
