package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.FilterResultActivity;
import com.quavitor.findtranslator.activity.MarketFilterActivity;
import com.quavitor.findtranslator.activity.OrderDetailActivity;
import com.quavitor.findtranslator.activity.SelectListActivity;
import com.quavitor.findtranslator.utils.GsoapUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentMarketTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void translatorBrowsesAndFiltersTheMarket() throws Exception {
        Ui.login("13800000001");
        String token = App.getInstance().getUserLogin(null).getToken();
        String tel = null;
        for (int type : new int[] {0, 1, 0, 2}) {
            String id = new JSONObject(GsoapUtils.call(RuntimeEnvironment.getApplication(), "submitOrder",
                    new String[] {"token", "action", "type", "translator", "price", "number"},
                    Arrays.asList(token, 1, type, type == 2 ? "T10003" : null, "100", "1"))).getString("orderid");
            tel = type == 1 ? id : tel;
        }
        Ui.login("13900000001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentMarket()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        PullToRefreshListView market = (PullToRefreshListView) host.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> rows(market) == 3); // the order naming a translator is not on the market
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
        Intent pick = shadowOf(filter).getNextStartedActivity();
        SelectListActivity types = Ui.start(SelectListActivity.class, pick);
        shadowOf(types.getListView()).performItemClick(1); // 笔译, after the "all" row
        shadowOf(filter).receiveResult(pick, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        filter.findViewById(R.id.btn_header_filter).performClick();
        assertTrue(filter.isFinishing());
        FilterResultActivity result = Ui.start(FilterResultActivity.class, shadowOf(filter).getNextStartedActivity());
        PullToRefreshListView found = (PullToRefreshListView) result.findViewById(R.id.pull_refresh_list);
        Ui.waitFor(() -> rows(found) == 2);
        for (int row = 1; row <= 2; row++) {
            View item = found.getRefreshableView().getChildAt(row);
            assertEquals("笔译", ((TextView) item.findViewById(R.id.tv_item_type)).getText().toString());
        }
    }

    private static int rows(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }
}
