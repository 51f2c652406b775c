/*
 * Pages through a customer's orders, then checks what the translator named in one of them sees. A
 * second test checks that an expired token shows the token-error toast and leaves the list empty.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.OrderDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentOrderTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void bothPartiesPageThroughTheirOrders() throws Exception {
        String token = Ui.token("13800000001");
        String first = null;
        for (int i = 0; i < 21; i++) {
            // Twenty-one orders, of which only the first names a translator. The ternary keeps the
            // earliest id in first.
            String id = Ui.call(token, "submitOrder", "action", 0, "type", 1, "translator", i == 0 ? "T10002" : null,
                    "price", "2", "number", "0").getString("orderid");
            first = first == null ? id : first;
        }
        FragmentActivity host = Ui.host(new FragmentOrder());
        PullToRefreshListView list = (PullToRefreshListView) host.findViewById(R.id.pull_refresh_list);
        // a pull-up without network leaves page 2 for the next one
        Ui.pullUpOfflineThenOnline(list);
        // A long pull-up then reaches the end, signalled by the no-more-data toast, by which point
        // all 21 rows are loaded.
        Ui.pullUpLong(list);
        Ui.waitFor(() -> host.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, Ui.rows(list));
        // Position 21 is the last row behind the header and holds the first order placed, so the
        // list runs newest first.
        shadowOf(list.getRefreshableView()).performItemClick(21);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, detail.getStringExtra("orderId"));

        Ui.login("13900000001");
        FragmentActivity translator = Ui.host(new FragmentOrder());
        PullToRefreshListView mine = (PullToRefreshListView) translator.findViewById(R.id.pull_refresh_list);
        // The named translator sees only the single order addressed to them.
        Ui.waitFor(() -> Ui.rows(mine) == 1);
        TextView id = (TextView) mine.getRefreshableView().getChildAt(1).findViewById(R.id.tv_order_item_id);
        assertEquals(first, id.getText().toString());
    }

    @Test
    public void anExpiredSessionIsTold() {
        Ui.login("13800000001");
        // Replacing the stored token makes every request from the tab fail the server's token
        // check.
        App.getInstance().getUserLogin(null).setToken("expired");
        FragmentActivity host = Ui.host(new FragmentOrder());
        Ui.waitFor(() -> host.getString(R.string.token_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Ui.rows((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list)));
    }
}
