/*
 * Tests the dial screen opened from a translator's detail and opened directly. The first test
 * checks the nickname and per-minute price, dials, and expects one stored record whose callee is
 * 10003. The second registers a fresh account with no coins, logs it in, and expects a low-balance
 * refusal with no record stored. Starting the screen with no user extra must finish it with a
 * dial-failed toast.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.LibLogin;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void dialFromTheTranslatorsDetail() throws Exception {
        Ui.login("13800000001");
        TransDetailActivity detail = Ui.start(TransDetailActivity.class,
                Ui.intent(TransDetailActivity.class, "userid", "10003"));
        Ui.waitFor(() -> Ui.text(detail, R.id.tv_trans_nickname).equals("王口译"));
        detail.findViewById(R.id.btn_dial).performClick();
        DialActivity dial = Ui.start(DialActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("王口译", Ui.text(dial, R.id.tv_nickname));
        // For 王口译 the screen shows a rate of 1.00 gold coins per minute.
        assertEquals("通话资费：1.00金币/分钟", Ui.text(dial, R.id.tv_fixed_price));
        dial.findViewById(R.id.ib_dial).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dial.getString(R.string.dial_success), ShadowToast.getTextOfLatestToast());
        JSONArray records = backEnd.server.store().getJSONArray("records");
        assertEquals(1, records.length());
        // The record stores the callee as the translator's numeric user id, not a phone number.
        assertEquals(10003, records.getJSONObject(0).getInt("callee"));
    }

    @Test
    public void lowBalanceAndNoOneToCall() throws Exception {
        // a new customer has no gold coins
        App app = App.getInstance();
        // Registration goes through GsoapUtils.call with a tel and a null organization. The reply
        // is parsed as JSON, and its pwd field is the password used to log in next.
        JSONObject account = new JSONObject(GsoapUtils.call(app, "UserRegister", new String[] {"tel", "organization"},
                Arrays.<Object>asList("13800000009", null)));
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(app, "13800000009", account.getString("pwd")));
        // The translator is built locally and passed as the "user" extra, so the dial screen opens
        // without a detail screen.
        User translator = new User();
        translator.setNickname("王口译");
        translator.setCellphone("13900000002");
        DialActivity dial = Ui.start(DialActivity.class,
                new Intent(app, DialActivity.class).putExtra("user", translator));
        dial.findViewById(R.id.ib_dial).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dial.getString(R.string.low_balance_to_dial), ShadowToast.getTextOfLatestToast());
        // The low-balance refusal happens before any call record is written.
        assertEquals(0, backEnd.server.store().getJSONArray("records").length());

        // Clearing earlier toasts means the next assertion can only see a toast from the
        // extra-less start.
        ShadowToast.reset();
        // Without a "user" extra, the screen finishes while it is starting.
        assertTrue(Ui.start(DialActivity.class).isFinishing());
        assertEquals(dial.getString(R.string.dial_failed), ShadowToast.getTextOfLatestToast());
    }
}
