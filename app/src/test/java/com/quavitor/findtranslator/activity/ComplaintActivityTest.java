package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.utils.GsoapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        assertEquals(id, ((TextView) screen.findViewById(R.id.tv_order_id)).getText().toString());
        ((RatingBar) screen.findViewById(R.id.rb_star_level)).setRating(2);
        ListView rows = (ListView) screen.findViewById(R.id.lv_order_comments);
        int[] picks = {0, 3, 4}; // 非常好, 差, 非常差
        for (int row = 0; row < 3; row++) {
            shadowOf(rows).performItemClick(row);
            Intent pick = shadowOf(screen).getNextStartedActivity();
            SelectListActivity picker = Ui.start(SelectListActivity.class, pick);
            shadowOf(picker.getListView()).performItemClick(picks[row]);
            shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        assertEquals("差", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_item_content)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_other)).setText("译员迟迟不回复");
        screen.findViewById(R.id.btn_header_submit).performClick();
        Ui.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        JSONObject complaint = order.getJSONArray("complaints").getJSONObject(0);
        assertEquals("1 2 4 1 0 译员迟迟不回复", order.getInt("iscomplaint") + " " + complaint.getInt("starlevel") + " "
                + complaint.getInt("translationquality") + " " + complaint.getInt("serviceattitude") + " "
                + complaint.getInt("timely") + " " + complaint.getString("evaluation"));
    }

    @Test
    public void complaintAboutAnOrderCancelledMeanwhileIsRefused() throws Exception {
        ComplaintActivity screen = complaintScreen();
        call("updateOrderStatus", "orderid", id, "currentstatus", 1, "nextstatus", 4);
        screen.findViewById(R.id.btn_header_submit).performClick();
        Ui.waitFor(() -> screen.getString(R.string.submit_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    /** An order confirmed to a translator; the customer opens it and taps "complain". */
    private ComplaintActivity complaintScreen() throws Exception {
        Ui.login("13800000001");
        token = App.getInstance().getUserLogin(null).getToken();
        id = call("submitOrder", "action", 0, "type", 1, "translator", "T10002", "price", "2").getString("orderid");
        call("updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 1);
        OrderDetailActivity detail = Ui.start(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", id));
        Ui.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_order_type)).getText().length() > 0);
        detail.findViewById(R.id.btn_two_left).performClick();
        return Ui.start(ComplaintActivity.class, shadowOf(detail).getNextStartedActivity());
    }

    private JSONObject call(String method, Object... pairs) throws Exception {
        List<String> keys = new ArrayList<>(Arrays.asList("token"));
        List<Object> values = new ArrayList<>(Arrays.asList((Object) token));
        for (int i = 0; i < pairs.length; i += 2) {
            keys.add((String) pairs[i]);
            values.add(pairs[i + 1]);
        }
        return new JSONObject(GsoapUtils.call(RuntimeEnvironment.getApplication(), method, keys.toArray(new String[0]), values));
    }
}
