/*
 * Logged in as a translator, opens a customer's detail by customer id or by user id and checks the
 * profile fields. It then checks the dial and chat buttons. Dial hands the loaded User to
 * DialActivity, and chat starts a rong conversation URI aimed at the customer's user id with the
 * nickname as title. An unknown customer id gives a load-failed toast, and then neither button
 * starts anything.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerDetailActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void profileThenDialAndChat() throws Exception {
        Ui.login("13900000001");
        CustomerDetailActivity screen = Ui.start(CustomerDetailActivity.class, Ui.intent(CustomerDetailActivity.class, "customerid", "C10001"));
        Ui.waitFor(() -> Ui.text(screen, R.id.tv_customer_nickname).equals("张先生"));
        assertEquals("C10001", Ui.text(screen, R.id.tv_customer_id));
        assertEquals("男", Ui.text(screen, R.id.tv_customer_sex));

        screen.findViewById(R.id.btn_dial).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        // The dial intent carries the whole User as a serializable extra, and its cellphone is the
        // customer's login number.
        assertEquals("13800000001", ((User) dial.getSerializableExtra("user")).getCellphone());
        assertEquals(DialActivity.class.getName(), dial.getComponent().getClassName());

        screen.findViewById(R.id.btn_conversation).performClick();
        // The chat starts asynchronously. Peeking leaves the intent queued, so the assertion below
        // can still take it with getNextStartedActivity.
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("rong://com.quavitor.findtranslator/conversation/private?targetId=10001&title=张先生",
                Uri.decode(shadowOf(screen).getNextStartedActivity().getDataString()));
    }

    @Test
    public void byUserIdAndUnknownCustomer() throws Exception {
        Ui.login("13900000001");
        // User id 10001 resolves to the same customer, C10001, as the customer-id route.
        CustomerDetailActivity screen = Ui.start(CustomerDetailActivity.class, Ui.intent(CustomerDetailActivity.class, "userid", "10001"));
        Ui.waitFor(() -> Ui.text(screen, R.id.tv_customer_id).equals("C10001"));
        CustomerDetailActivity unknown = Ui.start(CustomerDetailActivity.class, Ui.intent(CustomerDetailActivity.class, "customerid", "C99999"));
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        // no profile: neither a call nor a chat starts
        unknown.findViewById(R.id.btn_dial).performClick();
        unknown.findViewById(R.id.btn_conversation).performClick();
        // Idling the main looper runs anything the two clicks posted before checking that no
        // activity started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
