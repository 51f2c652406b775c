package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.FilterResultActivity;
import com.quavitor.findtranslator.activity.MarketFilterActivity;
import com.quavitor.findtranslator.activity.OrderDetailActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentMarketTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void translatorBrowsesAndFiltersTheMarket() throws Exception {
        String token = Ui.token("13800000001");
        String tel = null;
        for (int type : new int[] {0, 1, 0, 2}) {
            String id = Ui.call(token, "submitOrder", "action", 1, "type", type, "translator", type == 2 ? "T10003" : null,
                    "price", "100", "number", "1").getString("orderid");
            tel = type == 1 ? id : tel;
        }
        Ui.login("13900000001");
        FragmentActivity host = Ui.host(new FragmentMarket());
        PullToRefreshListView market = (PullToRefreshListView) host.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> Ui.rows(market) == 3); // the order naming a translator is not on the market
        shadowOf(market.getRefreshableView()).performItemClick(2);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(tel, open.getStringExtra("orderId"));
        OrderDetailActivity detail = Ui.start(OrderDetailActivity.class, open);
        TextView customer = (TextView) detail.findViewById(R.id.tv_user_detail);
        Ui.waitFor(() -> customer.getText().length() > 0);
        assertEquals("张先生", customer.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fl_action_bar).getVisibility());

        host.findViewById(R.id.btn_header_filter).performClick();
        MarketFilterActivity filter = Ui.start(MarketFilterActivity.class, shadowOf(host).getNextStartedActivity());
        ListView conditions = (ListView) filter.findViewById(R.id.lv_filter_list);
        shadowOf(conditions).performItemClick(0);
        Ui.pickRow(filter, 1); // 笔译, after the "all" row
        filter.findViewById(R.id.btn_header_filter).performClick();
        assertTrue(filter.isFinishing());
        FilterResultActivity result = Ui.start(FilterResultActivity.class, shadowOf(filter).getNextStartedActivity());
        PullToRefreshListView found = (PullToRefreshListView) result.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> Ui.rows(found) == 2);
        for (int row = 1; row <= 2; row++) {
            View item = found.getRefreshableView().getChildAt(row);
            assertEquals("笔译", Ui.text(item, R.id.tv_item_type));
        }
    }

    @Test
    public void aPullUpWithoutNetworkLeavesItsPageForTheNext() throws Exception {
        String token = Ui.token("13800000001");
        for (int i = 0; i < 21; i++) {
            Ui.call(token, "submitOrder", "action", 1, "type", 0, "price", "100", "number", "1");
        }
        Ui.login("13900000001");
        FragmentActivity host = Ui.host(new FragmentMarket());
        pullUpOfflineThenOnline((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list));
        FilterResultActivity result;
        synchronized (backEnd.server) { // the reply comes once the screen shows, as over a network
            result = Ui.start(FilterResultActivity.class,
                    new Intent(host, FilterResultActivity.class).putExtra("ids", new int[] {0, -1, -1, -1}));
        }
        AtomicBoolean loaded = new AtomicBoolean(); // the screen asks for page 1 twice: wait for both
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        Ui.waitFor(loaded::get);
        pullUpOfflineThenOnline((PullToRefreshListView) result.findViewById(R.id.pull_refresh_list));
    }

    /** Loads page 1, pulls up once without network and once with it, and waits for page 2. */
    private static void pullUpOfflineThenOnline(PullToRefreshListView list) {
        Ui.waitFor(() -> Ui.rows(list) == 20);
        ConnectivityManager net = (ConnectivityManager) list.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        ShadowToast.reset();
        pullUp(list);
        Ui.waitFor(() -> list.getContext().getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(net).setActiveNetworkInfo(on);
        pullUp(list);
        Ui.waitFor(() -> Ui.rows(list) == 21);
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
