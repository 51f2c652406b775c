package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.Document;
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
public class TransEditBaseActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();
    private String token;

    @Test
    public void customerEditsAWrittenOrder() throws Exception {
        WrittenTransEditActivity screen = (WrittenTransEditActivity) editScreen(0, false);
        assertEquals("80.00", ((EditText) screen.findViewById(R.id.et_offer_price)).getText().toString());
        ListView rows = (ListView) screen.findViewById(R.id.lv_demand_top);
        shadowOf(rows).performItemClick(1);
        pickRow(screen, 2); // 日语 as the target
        shadowOf(rows).performItemClick(4);
        pickRow(screen, 2); // 医学
        shadowOf(rows).performItemClick(2);
        Intent upload = shadowOf(screen).getNextStartedActivity();
        Document doc = new Document();
        doc.setName("新版合同.docx");
        shadowOf(screen).receiveResult(upload, Activity.RESULT_OK,
                new Intent().putExtra("document", new ArrayList<>(Arrays.asList(doc))));
        screen.findViewById(R.id.btn_specify_translator).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        SearchTranslatorActivity searcher = Ui.start(SearchTranslatorActivity.class, search);
        ((EditText) searcher.findViewById(R.id.tv_header_input)).setText("王");
        searcher.findViewById(R.id.btn_header_search).performClick();
        GridView grid = (GridView) searcher.findViewById(R.id.gridview);
        Ui.waitFor(() -> grid.getAdapter().getCount() == 1);
        shadowOf(grid).performItemClick(0);
        shadowOf(screen).receiveResult(search, shadowOf(searcher).getResultCode(), shadowOf(searcher).getResultIntent());
        assertEquals("王口译", ((TextView) screen.findViewById(R.id.tv_specify)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_offer_price)).setText("95");
        ((EditText) screen.findViewById(R.id.et_number)).setText("3.5");
        ((EditText) screen.findViewById(R.id.et_other)).setText("加急");
        submit(screen);
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        assertEquals("61 47 3 T10003 新版合同.docx 加急 0", order.getInt("srclang") + " " + order.getInt("deslang") + " "
                + order.getInt("industry") + " " + order.getString("translatorid") + " " + order.getString("srcdoc") + " "
                + order.getString("remark") + " " + order.getInt("status"));
        assertEquals(95.0, order.getDouble("price"), 0);
        assertEquals(3.5, order.getDouble("number"), 0);
    }

    @Test
    public void badPriceOrDayCountIsRefusedWhenACancelledSiteOrderIsEdited() throws Exception {
        Activity screen = editScreen(3, true);
        assertEquals(SiteTransEditActivity.class, screen.getClass());
        EditText price = (EditText) screen.findViewById(R.id.et_offer_price);
        EditText days = (EditText) screen.findViewById(R.id.et_number);
        assertEquals("1", days.getText().toString());
        price.setText("");
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_price), ShadowToast.getTextOfLatestToast());
        price.setText("2000");
        days.setText("两天");
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_day_number), ShadowToast.getTextOfLatestToast());
        days.setText("3");
        submit(screen);
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        assertEquals(2000.0, order.getDouble("price"), 0);
        assertEquals(3.0, order.getDouble("number"), 0);
        assertEquals(4, order.getInt("status"));
    }

    private static void submit(Activity screen) {
        screen.findViewById(R.id.btn_header_submit).performClick();
        Ui.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
    }

    /** The customer's order without a translator (cancelled if asked); he opens it and taps "edit". */
    private Activity editScreen(int type, boolean cancelled) throws Exception {
        Ui.login("13800000001");
        token = App.getInstance().getUserLogin(null).getToken();
        String id = call("submitOrder", "action", 0, "type", type, "price", "80", "number", "1", "purpose", 1,
                "industry", 1).getString("orderid");
        if (cancelled) {
            call("updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 4);
        }
        OrderDetailActivity detail = Ui.start(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", id));
        Ui.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_order_type)).getText().length() > 0);
        detail.findViewById(R.id.btn_three_left).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        return Ui.start(Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class), edit);
    }

    private static void pickRow(Activity caller, int row) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        SelectListActivity picker = Ui.start(SelectListActivity.class, started);
        shadowOf(picker.getListView()).performItemClick(row);
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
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
