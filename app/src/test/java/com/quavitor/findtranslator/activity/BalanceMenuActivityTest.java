/*
 * Pushes one order through statuses 0→1→2→3 on the test back end, then opens the balance menu as
 * the customer and again as the translator. For the customer, the menu must show a balance in row
 * 0 and have exactly two rows, with the second opening top-up. For the translator, it shows a
 * balance, an incomings row and a top-up entry at position 2. Both logins talk to the server that
 * the BackEnd rule provides.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class BalanceMenuActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void customerSeesTheBalanceAndTranslatorAlsoTheIncomings() throws Exception {
        String customer = Ui.token("13800000001");
        String translator = Ui.token("13900000001");
        // The order names translator T10002 at price 120. The translator's balance and incomings
        // rows later show that same amount as 120.00.
        JSONObject placed = Ui.call(customer, "submitOrder", "action", 0, "type", 2, "translator", "T10002", "price", "120",
                "number", "1");
        assertEquals(0, placed.getInt("result"));
        String id = placed.getString("orderid");
        // Each call passes the status it expects to be current. The customer moves 0→1 and 2→3,
        // and the translator moves 1→2, so these calls must run in this order and under these
        // tokens.
        assertEquals(0, Ui.call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 1).getInt("result"));
        assertEquals(0, Ui.call(translator, "updateOrderStatus", "orderid", id, "currentstatus", 1, "nextstatus", 2).getInt("result"));
        assertEquals(0, Ui.call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 2, "nextstatus", 3).getInt("result")); // paid

        Ui.login("13800000001");
        BalanceMenuActivity screen = Ui.start(BalanceMenuActivity.class);
        ListView menu = (ListView) screen.findViewById(R.id.lv_balance_menu);
        // The balance arrives asynchronously, so the row count is checked only once row 0 holds
        // the customer's value.
        Ui.waitFor(() -> "380.00".equals(Ui.content(menu, 0)));
        assertEquals(2, menu.getCount());
        // For a customer, top-up sits at position 1. The translator's extra incomings row pushes
        // it to position 2 below.
        shadowOf(menu).performItemClick(1);
        assertEquals(TopupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Ui.login("13900000001");
        BalanceMenuActivity mine = Ui.start(BalanceMenuActivity.class);
        ListView rows = (ListView) mine.findViewById(R.id.lv_balance_menu);
        Ui.waitFor(() -> "120.00".equals(Ui.content(rows, 0)));
        // Joining label and value checks both halves of the translator's second row in one
        // assertion.
        assertEquals(mine.getString(R.string.order_incomings) + " 120.00",
                ((TextView) rows.getChildAt(1).findViewById(R.id.tv_item_label)).getText() + " " + Ui.content(rows, 1));
        shadowOf(rows).performItemClick(2);
        assertEquals(TopupActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }
}
