/*
 * Covers what happens after a translator application is refused. A helper submits the application
 * through the API and has it refused with REASON. Logging in then routes to ApplyFailedActivity,
 * which loads and shows that reason. Pressing submit there opens ApplyForTranslatorActivity with
 * the earlier data filled in, and submitting it unchanged sets the account status back to 1 with
 * no refusal description.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplyFailedActivityTest {
    /**
     * The refusal text is sent in the review call and must come back word for word in the notice
     * body.
     */
    private static final String REASON = "证书照片不清晰，请重新上传。";

    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void rejectedApplicantReadsTheReasonAndAppliesAgain() throws Exception {
        applyAndGetRejected();
        LoginActivity login = Ui.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_cellphone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login answers later, so the test waits for the next started activity instead of reading
        // it at once.
        Ui.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent failed = shadowOf(login).getNextStartedActivity();
        assertEquals(ApplyFailedActivity.class.getName(), failed.getComponent().getClassName());

        // The login screen's intent is replayed so the failed screen receives the same extras.
        ApplyFailedActivity screen = Ui.start(ApplyFailedActivity.class, failed);
        TextView body = (TextView) screen.findViewById(R.id.tv_notice_body);
        Ui.waitFor(() -> REASON.equals(body.getText().toString()));

        // Apply again: the screen shows the application, which goes in again unchanged.
        screen.findViewById(R.id.btn_header_submit).performClick();
        ApplyForTranslatorActivity apply = Ui.start(ApplyForTranslatorActivity.class,
                shadowOf(screen).getNextStartedActivity());
        ListView rows = (ListView) apply.findViewById(R.id.lv_user_info);
        // Row 1 holds the name; waiting for it means the stored application has been loaded into
        // the form.
        Ui.waitFor(() -> "张伟".equals(Ui.row(rows, 1)));
        apply.findViewById(R.id.btn_header_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(apply.getString(R.string.apply_translator_success)));
        // Status back to 1 and no description left shows that resubmitting cleared the earlier
        // refusal.
        assertEquals(1, backEnd.server.user("13800000001").getInt("status"));
        assertFalse(backEnd.server.user("13800000001").has("description"));
    }

    /** What the apply screen sends, then the back office's refusal. */
    private void applyAndGetRejected() throws Exception {
        // Calls applyTranslator directly with the user's token and the fields the form would send,
        // so the test begins from a submitted application without driving the form.
        JSONObject reply = Ui.call(Ui.token("13800000001"), "applyTranslator", "avatar", "10001_personal.png",
                "nickname", "张先生", "sex", "男", "age", 35, "translationprice", "80.0", "interpretationprice", "2.0",
                "offlineprice", "1500.0", "language", "61,46", "industry", "1",
                "certification", "10001_identification.png,10001_highCertification.png", "name", "张伟",
                "idnumber", "110101198901012345", "translatorlevel", 1, "experience", "十年外贸翻译经验。");
        assertEquals(0, reply.getInt("result"));
        // Refuses the application of user 10001, with REASON as the description; the status then
        // reads 3.
        Ui.review("userid=10001&approve=false&description=" + REASON);
        assertEquals(3, backEnd.server.user("13800000001").getInt("status"));
    }
}
