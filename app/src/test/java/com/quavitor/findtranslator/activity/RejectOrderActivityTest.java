/*
 * Tests a translator rejecting an order that names him. rejectScreen creates the order as the
 * customer through direct server calls, logs in as the translator, opens the order detail and
 * starts the reject screen from its reject button. The customer's token is kept in a field, so a
 * test can change the order behind the translator's back before he submits. Results are checked
 * both on the screen and in the store's orders array.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RejectOrderActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();
    /**
     * Set by rejectScreen. The second test uses it to cancel the order from the customer's side
     * while the reject screen is open.
     */
    private String customer;

    @Test
    public void translatorRejectsWithAReasonAndTheOrderLeavesHim() throws Exception {
        RejectOrderActivity screen = rejectScreen();
        // An empty reason is refused on the device, so the toast is read without waiting.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.please_fill_your_reasons), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_rejection_reasons)).setText("档期冲突");
        screen.findViewById(R.id.btn_submit).performClick();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.submit_success), shadowOf(dialog).getMessage().toString());
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        // A successful rejection puts the order back to status 0 and clears the translator to an
        // empty string.
        assertEquals(0, order.getInt("status"));
        assertEquals("", order.getString("translatorid"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(screen::isFinishing);
    }

    @Test
    public void rejectingAnOrderTheCustomerCancelledMeanwhileFails() throws Exception {
        RejectOrderActivity screen = rejectScreen();
        String id = backEnd.server.store().getJSONArray("orders").getJSONObject(0).getString("orderid");
        // Moves the order from status 1 to 4 as the customer. The translator's reject then starts
        // from a status the server no longer holds.
        Ui.call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 1, "nextstatus", 4);
        ((EditText) screen.findViewById(R.id.et_rejection_reasons)).setText("档期冲突");
        screen.findViewById(R.id.btn_submit).performClick();
        Ui.waitFor(() -> screen.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // When it fails, the screen stays open and the order still names T10002.
        assertFalse(screen.isFinishing());
        assertEquals("T10002", backEnd.server.store().getJSONArray("orders").getJSONObject(0).getString("translatorid"));
    }

    /** The customer names the translator and confirms; the translator opens the order and taps "reject". */
    private RejectOrderActivity rejectScreen() throws Exception {
        customer = Ui.token("13800000001");
        // Submits an order naming translator T10002, then moves it from status 0 to 1. In that
        // state the detail screen's left button is expected to read as the reject label.
        String id = Ui.call(customer, "submitOrder", "action", 0, "type", 1, "translator", "T10002", "price", "2")
                .getString("orderid");
        Ui.call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 1);
        Ui.login("13900000001");
        OrderDetailActivity detail = Ui.openOrder(id);
        TextView reject = (TextView) detail.findViewById(R.id.btn_two_left);
        assertEquals(detail.getString(R.string.reject_order), reject.getText().toString());
        reject.performClick();
        // The reject screen is built from the exact intent the detail screen started, so it
        // carries that order.
        return Ui.start(RejectOrderActivity.class, shadowOf(detail).getNextStartedActivity());
    }
}
