/*
 * Edits an order the customer has already placed, using the screen that the order detail's edit
 * button opens. editScreen() creates the order with the submitOrder API and can cancel it with
 * updateOrderStatus. It then opens the detail screen, taps the button and starts whichever edit
 * activity the intent names. Type 0 gives the written-order editor and type 3 the on-site one.
 * Each test then changes fields, submits and reads the order back from the server's store.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransEditBaseActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void customerEditsAWrittenOrder() throws Exception {
        WrittenTransEditActivity screen = (WrittenTransEditActivity) editScreen(0, false);
        // The offer price starts as the order's 80, shown with two decimals.
        assertEquals("80.00", ((EditText) screen.findViewById(R.id.et_offer_price)).getText().toString());
        ListView rows = (ListView) screen.findViewById(R.id.lv_demand_top);
        // Rows 1, 4 and 2 open the target language, industry and source document pickers; the
        // expected order below shows the values picked.
        shadowOf(rows).performItemClick(1);
        Ui.pickRow(screen, 2); // 日语 as the target
        shadowOf(rows).performItemClick(4);
        Ui.pickRow(screen, 2); // 医学
        shadowOf(rows).performItemClick(2);
        Ui.uploaded(screen, shadowOf(screen).getNextStartedActivity(), "新版合同.docx");
        screen.findViewById(R.id.btn_specify_translator).performClick();
        Ui.pickTranslator(screen, "王");
        assertEquals("王口译", Ui.text(screen, R.id.tv_specify));
        ((EditText) screen.findViewById(R.id.et_offer_price)).setText("95");
        ((EditText) screen.findViewById(R.id.et_number)).setText("3.5");
        ((EditText) screen.findViewById(R.id.et_other)).setText("加急");
        Ui.submit(screen, R.id.btn_header_submit);
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        // Status stays 0: the edit changes the open order's fields, not its state.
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
        // An empty price is refused before the day count is looked at.
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_price), ShadowToast.getTextOfLatestToast());
        price.setText("2000");
        days.setText("两天");
        screen.findViewById(R.id.btn_header_submit).performClick();
        // A day count that is not a number gets its own message.
        assertEquals(screen.getString(R.string.out_of_day_number), ShadowToast.getTextOfLatestToast());
        days.setText("3");
        Ui.submit(screen, R.id.btn_header_submit);
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        assertEquals(2000.0, order.getDouble("price"), 0);
        assertEquals(3.0, order.getDouble("number"), 0);
        // The cancelled order keeps the status 4 that editScreen set.
        assertEquals(4, order.getInt("status"));
    }

    @Test
    @Config(qualifiers = "de")
    public void theShownPriceIsSubmittedInACommaLocale() throws Exception {
        Activity screen = editScreen(3, true);
        Ui.submit(screen, R.id.btn_header_submit);
        // The price shown in the comma locale must still be sent back as 80.
        assertEquals(80.0, backEnd.server.store().getJSONArray("orders").getJSONObject(0).getDouble("price"), 0);
    }

    /** The customer's order without a translator (cancelled if asked); he opens it and taps "edit". */
    private Activity editScreen(int type, boolean cancelled) throws Exception {
        String token = Ui.token("13800000001");
        // The order is placed with no translator, priced 80 for a number of 1; its returned
        // orderid drives the rest of the helper.
        String id = Ui.call(token, "submitOrder", "action", 0, "type", type, "price", "80", "number", "1", "purpose", 1,
                "industry", 1).getString("orderid");
        if (cancelled) {
            // Moving the order from status 0 to 4 is the cancellation the site-order tests depend
            // on.
            Ui.call(token, "updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 4);
        }
        OrderDetailActivity detail = Ui.openOrder(id);
        detail.findViewById(R.id.btn_three_left).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // The edit activity class is read from the intent, so one helper serves every order type.
        return Ui.start(Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class), edit);
    }
}
