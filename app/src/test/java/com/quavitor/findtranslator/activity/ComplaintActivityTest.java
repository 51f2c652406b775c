/*
 * Creates an order confirmed to a translator, opens it as the customer and taps through to the
 * complaint screen. The token and order id are kept in fields for the tests. One test fills the
 * star rating, three rating rows and free text, submits, and reads the stored order straight from
 * the back end. The other moves the order on after the screen has loaded and expects the
 * submission to be refused while the screen stays open.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComplaintActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();
    private String token;
    private String id;

    @Test
    public void customerComplainsWithRatingsAndText() throws Exception {
        ComplaintActivity screen = complaintScreen();
        assertEquals(id, Ui.text(screen, R.id.tv_order_id));
        ((RatingBar) screen.findViewById(R.id.rb_star_level)).setRating(2);
        ListView rows = (ListView) screen.findViewById(R.id.lv_order_comments);
        // Stored scores run opposite to the pick index, as 4 minus the index. So picks 0, 3 and 4
        // are saved as 4, 1 and 0 in the assertion below.
        int[] picks = {0, 3, 4}; // 非常好, 差, 非常差
        for (int row = 0; row < 3; row++) {
            shadowOf(rows).performItemClick(row);
            Ui.pickRow(screen, picks[row]);
        }
        // A row displays the label of its pick rather than the saved score.
        assertEquals("差", Ui.content(rows, 1));
        ((EditText) screen.findViewById(R.id.et_other)).setText("译员迟迟不回复");
        Ui.submit(screen, R.id.btn_header_submit);
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        JSONObject complaint = order.getJSONArray("complaints").getJSONObject(0);
        // One joined string shows every saved value when it fails: the complaint flag 1, star
        // level 2, the three scores, then the text.
        assertEquals("1 2 4 1 0 译员迟迟不回复", order.getInt("iscomplaint") + " " + complaint.getInt("starlevel") + " "
                + complaint.getInt("translationquality") + " " + complaint.getInt("serviceattitude") + " "
                + complaint.getInt("timely") + " " + complaint.getString("evaluation"));
    }

    @Test
    public void complaintAboutAnOrderCancelledMeanwhileIsRefused() throws Exception {
        ComplaintActivity screen = complaintScreen();
        // The order leaves status 1 after the screen has loaded, so the screen submits against a
        // state the server no longer holds.
        Ui.call(token, "updateOrderStatus", "orderid", id, "currentstatus", 1, "nextstatus", 4);
        screen.findViewById(R.id.btn_header_submit).performClick();
        Ui.waitFor(() -> screen.getString(R.string.submit_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A refused submission must leave the screen open with the user's input.
        assertFalse(screen.isFinishing());
    }

    /** An order confirmed to a translator; the customer opens it and taps "complain". */
    private ComplaintActivity complaintScreen() throws Exception {
        token = Ui.token("13800000001");
        // The type 1 order goes to translator T10002 at price "2" and is then confirmed to status
        // 1, the state in which the detail screen offers a complaint.
        id = Ui.call(token, "submitOrder", "action", 0, "type", 1, "translator", "T10002", "price", "2").getString("orderid");
        Ui.call(token, "updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 1);
        OrderDetailActivity detail = Ui.openOrder(id);
        // On the confirmed order's detail, btn_two_left is the button that starts the complaint
        // screen.
        detail.findViewById(R.id.btn_two_left).performClick();
        return Ui.start(ComplaintActivity.class, shadowOf(detail).getNextStartedActivity());
    }
}
