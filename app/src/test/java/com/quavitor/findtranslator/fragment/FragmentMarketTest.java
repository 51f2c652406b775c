/*
 * Exercises the order market as seen by a second account. Orders one user places appear to
 * another, except an order that names a translator. Tapping an order opens its details, and the
 * filter screen narrows the list by type. The second test fills more than a page of orders. It
 * checks that a pull-up made while offline does not use up its page, both on the market tab and on
 * the filter result screen.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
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

@RunWith(RobolectricTestRunner.class)
public class FragmentMarketTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void translatorBrowsesAndFiltersTheMarket() throws Exception {
        String token = Ui.token("13800000001");
        String tel = null;
        // Types 0, 1, 0 and 2 give four orders. Only the type-2 order names a translator; the
        // type-1 order's id is kept in tel for the tap check below.
        for (int type : new int[] {0, 1, 0, 2}) {
            String id = Ui.call(token, "submitOrder", "action", 1, "type", type, "translator", type == 2 ? "T10003" : null,
                    "price", "100", "number", "1").getString("orderid");
            tel = type == 1 ? id : tel;
        }
        Ui.login("13900000001");
        FragmentActivity host = Ui.host(new FragmentMarket());
        PullToRefreshListView market = (PullToRefreshListView) host.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> Ui.rows(market) == 3); // the order naming a translator is not on the market
        // The type-1 order is the middle one of the three in either sort order. It sits at
        // position 2 because the list's header takes position 0, as the other list tests here also
        // assume.
        shadowOf(market.getRefreshableView()).performItemClick(2);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(tel, open.getStringExtra("orderId"));
        OrderDetailActivity detail = Ui.start(OrderDetailActivity.class, open);
        TextView customer = (TextView) detail.findViewById(R.id.tv_user_detail);
        Ui.waitFor(() -> customer.getText().length() > 0);
        assertEquals("张先生", customer.getText().toString());
        // Opened by this account from the market, the detail screen hides its action bar.
        assertEquals(View.GONE, detail.findViewById(R.id.fl_action_bar).getVisibility());

        host.findViewById(R.id.btn_header_filter).performClick();
        MarketFilterActivity filter = Ui.start(MarketFilterActivity.class, shadowOf(host).getNextStartedActivity());
        ListView conditions = (ListView) filter.findViewById(R.id.lv_filter_list);
        shadowOf(conditions).performItemClick(0);
        // The type picked matches the two type-0 orders, so the result screen should list exactly
        // two rows.
        Ui.pickRow(filter, 1); // 笔译, after the "all" row
        filter.findViewById(R.id.btn_header_filter).performClick();
        // Confirming the filter both finishes the filter screen and starts the result screen
        // carrying the choice.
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
        // Twenty-one orders leave data beyond the first page, so the pull-up has another page to
        // ask for.
        for (int i = 0; i < 21; i++) {
            Ui.call(token, "submitOrder", "action", 1, "type", 0, "price", "100", "number", "1");
        }
        Ui.login("13900000001");
        FragmentActivity host = Ui.host(new FragmentMarket());
        Ui.pullUpOfflineThenOnline((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list));
        FilterResultActivity result;
        synchronized (backEnd.server) { // the reply comes once the screen shows, as over a network
            result = Ui.start(FilterResultActivity.class,
                    new Intent(host, FilterResultActivity.class).putExtra("ids", new int[] {0, -1, -1, -1}));
        }
        AtomicBoolean loaded = new AtomicBoolean(); // the screen asks for page 1 twice: wait for both
        // A task queued on AsyncTask's serial executor runs only after everything already queued
        // there. When it sets the flag, both of the screen's first-page loads have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        Ui.waitFor(loaded::get);
        // The pull-up is made only after those loads, so it cannot race them for the page counter.
        Ui.pullUpOfflineThenOnline((PullToRefreshListView) result.findViewById(R.id.pull_refresh_list));
    }
}
