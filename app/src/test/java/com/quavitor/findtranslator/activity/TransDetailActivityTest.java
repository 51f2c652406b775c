/*
 * Checks the read-only translator profile that a customer sees. The first test raises the
 * translator's per-minute price through the updateUser API. It then opens the profile by user id
 * and checks the formatted prices, the certificate list and the picture viewer reached from it.
 * The second test opens one profile by translator id and another by an unknown user id, whose
 * failed load leaves the call and chat buttons inert.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransDetailActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void profilePricesAndCertificates() throws Exception {
        // the translator asks 2.5 gold coins a minute
        Ui.call(Ui.token("13900000001"), "updateUser", "userid", "10002", "interpretationprice", "2.5");
        // The viewer logs in as a customer, not as the translator whose profile is shown.
        Ui.login("13800000001");
        TransDetailActivity screen = Ui.start(TransDetailActivity.class, Ui.intent(TransDetailActivity.class, "userid", "10002"));
        // The nickname appearing marks the end of the profile request.
        Ui.waitFor(() -> Ui.text(screen, R.id.tv_trans_nickname).equals("李翻译"));
        assertEquals(screen.getString(R.string.state_online), Ui.text(screen, R.id.tv_trans_status));
        assertEquals("李娜", Ui.text(screen, R.id.tv_trans_name));
        assertEquals("80.00金币/千字", Ui.text(screen, R.id.tv_translation_price));
        // Prices are shown with two decimals and a unit, so 2.5 becomes 2.50金币/分钟.
        assertEquals("2.50金币/分钟", Ui.text(screen, R.id.tv_tel_translation_price));
        assertEquals("1500.00金币/天", Ui.text(screen, R.id.tv_site_translation_price));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_certificate_icon).getVisibility());

        screen.findViewById(R.id.btn_certificate).performClick();
        // The certificate button's intent is started by hand, since Robolectric records started
        // activities instead of launching them.
        ShowCertActivity certs = Ui.start(ShowCertActivity.class, shadowOf(screen).getNextStartedActivity());
        ListView list = (ListView) certs.findViewById(R.id.lv_certificate);
        // Five rows are expected for this translator, with the highCertification file first.
        Ui.waitFor(() -> list.getChildCount() == 5);
        assertEquals("10002_highCertification.png",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_content)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent picture = shadowOf(certs).getNextStartedActivity();
        // Each certificate opens in DisplayPictureActivity with a url on the local BackEnd server
        // built from its file name.
        assertEquals("http://127.0.0.1:" + BackEnd.PORT + "/files/10002_highCertification.png", picture.getStringExtra("photo"));
        assertFalse(Ui.start(DisplayPictureActivity.class, picture).isFinishing());
    }

    @Test
    public void byTranslatorIdAndErrors() throws Exception {
        Ui.login("13800000001");
        // Opening by translatorid instead of userid must load the same profile screen.
        TransDetailActivity screen = Ui.start(TransDetailActivity.class, Ui.intent(TransDetailActivity.class, "translatorid", "T10003"));
        Ui.waitFor(() -> Ui.text(screen, R.id.tv_trans_name).equals("王强"));
        assertEquals("T10003", Ui.text(screen, R.id.tv_trans_id));
        TransDetailActivity unknown = Ui.start(TransDetailActivity.class, Ui.intent(TransDetailActivity.class, "userid", "99999"));
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.load_data_failed), ShadowToast.getTextOfLatestToast());
        // no profile: neither a call nor a chat starts
        unknown.findViewById(R.id.btn_dial).performClick();
        unknown.findViewById(R.id.btn_conversation).performClick();
        // Pending main-looper tasks run before the check that no activity started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
