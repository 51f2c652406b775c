/*
 * Runs top-ups with Alipay and WeChat through the top-up screen against the BackEnd server.
 * PayTask.forTests sets the Alipay outcome, and WXAPIFactory.lastSentForTests exposes the last
 * request sent to WeChat. The server's store is read to check the recorded top-up orders, and the
 * user's balance shows that none were paid.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopupActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void alipayAndWeChatTopUpsStayUnpaid() throws Exception {
        Ui.login("13800000001");
        TopupActivity screen = Ui.start(TopupActivity.class);
        ((EditText) screen.findViewById(R.id.et_topup_amount)).getText().append("2.30");
        // An amount alone leaves the button disabled; a payment method must also be chosen.
        assertFalse(screen.findViewById(R.id.btn_topup).isEnabled());
        ((RadioButton) screen.findViewById(R.id.rb_topup_alipay)).setChecked(true);
        assertTrue(screen.findViewById(R.id.btn_topup).isEnabled());
        screen.findViewById(R.id.btn_topup).performClick();
        // With no Alipay outcome set through PayTask.forTests yet, the payment ends in the failure
        // toast.
        Ui.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        ((RadioButton) screen.findViewById(R.id.rb_topup_weixin)).setChecked(true);
        screen.findViewById(R.id.btn_topup).performClick();
        Ui.waitFor(() -> backEnd.server.store().optJSONArray("topups").length() == 2);
        JSONArray topups = backEnd.server.store().getJSONArray("topups");
        JSONObject wechat = topups.getJSONObject(1);
        // Amounts are stored in hundredths, so 2.30 is stored as 230; the first order, type 1, is
        // the Alipay one and the second, type 2, the WeChat one.
        assertEquals("1 230 false", topups.getJSONObject(0).getInt("type") + " " + topups.getJSONObject(0).getInt("amount")
                + " " + topups.getJSONObject(0).getBoolean("paid"));
        assertEquals("2 230 false", wechat.getInt("type") + " " + wechat.getInt("amount") + " " + wechat.getBoolean("paid"));
        // The WeChat request must carry the prepay id the back end builds as wx followed by the
        // order id.
        String prepay = "wx" + wechat.getString("orderid");
        Ui.waitFor(() -> WXAPIFactory.lastSentForTests() != null
                && prepay.equals(((PayReq) WXAPIFactory.lastSentForTests()).prepayId));
        // The balance stays at 500 because neither order was marked paid.
        assertEquals(500.0, backEnd.server.user("13800000001").getDouble("balance"), 0);

        // After this outcome is set, the same Alipay flow must end in the success toast.
        PayTask.forTests("9000");
        ((RadioButton) screen.findViewById(R.id.rb_topup_alipay)).setChecked(true);
        screen.findViewById(R.id.btn_topup).performClick();
        Ui.waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
