package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowLooper;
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
            String id = Ui.call(token, "submitOrder", "action", 0, "type", 1, "translator", i == 0 ? "T10002" : null,
                    "price", "2", "number", "0").getString("orderid");
            first = first == null ? id : first;
        }
        FragmentActivity host = Ui.host(new FragmentOrder());
        PullToRefreshListView list = (PullToRefreshListView) host.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> Ui.rows(list) == 20);
        // a pull-up without network leaves page 2 for the next one
        ConnectivityManager net = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        pullUp(list);
        Ui.waitFor(() -> host.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(net).setActiveNetworkInfo(on);
        pullUp(list);
        Ui.waitFor(() -> Ui.rows(list) == 21);
        pullUp(list);
        Ui.waitFor(() -> host.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, Ui.rows(list));
        shadowOf(list.getRefreshableView()).performItemClick(21);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, detail.getStringExtra("orderId"));

        Ui.login("13900000001");
        FragmentActivity translator = Ui.host(new FragmentOrder());
        PullToRefreshListView mine = (PullToRefreshListView) translator.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> Ui.rows(mine) == 1);
        TextView id = (TextView) mine.getRefreshableView().getChildAt(1).findViewById(R.id.tv_order_item_id);
        assertEquals(first, id.getText().toString());
    }

    @Test
    public void anExpiredSessionIsTold() {
        Ui.login("13800000001");
        App.getInstance().getUserLogin(null).setToken("expired");
        FragmentActivity host = Ui.host(new FragmentOrder());
        Ui.waitFor(() -> host.getString(R.string.token_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Ui.rows((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list)));
    }

    /** Pulls the list up past its end as a finger would: one drag scrolls to the last row, the next pulls. */
    private static void pullUp(PullToRefreshListView list) {
        for (int drag = 0; drag < 2; drag++) {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
            for (int y = 380; y >= -3000; y -= 20) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3400, MotionEvent.ACTION_UP, 50, -3000, 0));
            ShadowLooper.idleMainLooper();
        }
    }
}
