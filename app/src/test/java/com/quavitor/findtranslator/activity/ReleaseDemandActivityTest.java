/*
 * Fills the demand forms held in ReleaseDemandActivity's fragments and checks what reaches the
 * server. The first test goes through every row of the written-translation form. It opens the
 * upload screen three times, picks a translator through search, then follows the started intent to
 * OrderDetailActivity and compares the stored order field by field. The second test checks price
 * and count validation on the written and on-site forms, and that the telephone form submits with
 * no count at all. fragment finds a form among the fragments currently attached, and tab switches
 * forms by clicking a nav button and idling the looper.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.fragment.FragmentDemandSiteTrans;
import com.quavitor.findtranslator.fragment.FragmentDemandTelTrans;
import com.quavitor.findtranslator.fragment.FragmentDemandWrittenTrans;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReleaseDemandActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void writtenDemandWithDocumentsAndTranslatorBecomesAnOrder() throws Exception {
        Ui.login("13800000001");
        ReleaseDemandActivity screen = Ui.start(ReleaseDemandActivity.class);
        View form = fragment(screen, FragmentDemandWrittenTrans.class).getView();
        ListView rows = (ListView) form.findViewById(R.id.lv_demand_top);
        // Row 0 opens the source-language picker; Ui.pickRow answers it on the screen.
        shadowOf(rows).performItemClick(0);
        Ui.pickRow(screen, 2); // 日语 as the source turns the target into 中文
        shadowOf(rows).performItemClick(2);
        // Row 2 opens UploadActivity for the documents. Ui.uploaded hands the named files back to
        // the screen as that activity's result.
        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        Ui.uploaded(screen, upload, "合同.docx", "附件.pdf");
        // the files taken off again: the row drops the document icon
        View doc = rows.getAdapter().getView(2, null, rows);
        shadowOf(rows).performItemClick(2);
        // An upload with no files takes the documents off again.
        Ui.uploaded(screen, shadowOf(screen).getNextStartedActivity());
        rows.getAdapter().getView(2, null, rows);
        assertEquals(View.GONE, doc.findViewById(R.id.iv_item_doc).getVisibility());
        assertEquals(View.VISIBLE, doc.findViewById(R.id.tv_item_content).getVisibility());
        shadowOf(rows).performItemClick(2);
        // The third upload puts both files back, so the order is sent with them.
        Ui.uploaded(screen, shadowOf(screen).getNextStartedActivity(), "合同.docx", "附件.pdf");
        shadowOf(rows).performItemClick(3);
        // Row 3 opens the purpose picker.
        Ui.pickRow(screen, 1); // 出国留学
        form.findViewById(R.id.btn_translator_level).performClick();
        Ui.pickRow(screen, 2); // 高级
        form.findViewById(R.id.btn_specify_translator).performClick();
        // The translator is chosen through the search that the specify button opens, and the form
        // then shows that translator's name.
        Ui.pickTranslator(screen, "李");
        assertEquals("李翻译", ((TextView) form.findViewById(R.id.tv_specify)).getText().toString());
        ((EditText) form.findViewById(R.id.et_offer_price)).setText("80");
        ((EditText) form.findViewById(R.id.et_number)).setText("2.5");
        ((EditText) form.findViewById(R.id.et_other)).setText("请保留格式");
        form.findViewById(R.id.btn_submit).performClick();

        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        OrderDetailActivity detail = Ui.start(OrderDetailActivity.class, next);
        TextView type = (TextView) detail.findViewById(R.id.tv_order_type);
        // The detail screen fills its fields only after loading the order, so a non-empty type
        // text marks that the load has finished.
        Ui.waitFor(() -> type.getText().length() > 0);
        assertEquals(next.getStringExtra("orderId"), ((TextView) detail.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("笔译", type.getText().toString());
        assertEquals("李翻译", ((TextView) detail.findViewById(R.id.tv_user_detail)).getText().toString());
        JSONObject order = backEnd.server.store().getJSONArray("orders").getJSONObject(0);
        assertEquals(next.getStringExtra("orderId"), order.getString("orderid"));
        // Joins ten stored fields into one string, so a single failure shows every difference at
        // once. The order is entry 0 because it is the only one submitted in this test.
        assertEquals("C10001 T10002 0 0 47 61 2 2 合同.docx,附件.pdf 请保留格式",
                order.getString("customerid") + " " + order.getString("translatorid") + " " + order.getInt("type") + " "
                        + order.getInt("status") + " " + order.getInt("srclang") + " " + order.getInt("deslang") + " "
                        + order.getInt("tlevel") + " " + order.getInt("purpose") + " " + order.getString("srcdoc") + " "
                        + order.getString("remark"));
        // Price and count are compared as doubles with zero tolerance.
        assertEquals(80.0, order.getDouble("price"), 0);
        assertEquals(2.5, order.getDouble("number"), 0);
    }

    @Test
    public void badPriceOrCountIsRefusedAndATelDemandNeedsNoCount() throws Exception {
        Ui.login("13800000001");
        ReleaseDemandActivity screen = Ui.start(ReleaseDemandActivity.class);
        View written = fragment(screen, FragmentDemandWrittenTrans.class).getView();
        // With nothing typed, the price check fires first.
        written.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_price), ShadowToast.getTextOfLatestToast());
        ((EditText) written.findViewById(R.id.et_offer_price)).setText("80");
        ((EditText) written.findViewById(R.id.et_number)).setText("很多");
        // With a valid price, a non-numeric count is refused with the word-count message, read
        // without waiting.
        written.findViewById(R.id.btn_release_demand).performClick();
        assertEquals(screen.getString(R.string.out_of_word_number), ShadowToast.getTextOfLatestToast());
        tab(screen, 2);
        View site = fragment(screen, FragmentDemandSiteTrans.class).getView();
        ((EditText) site.findViewById(R.id.et_offer_price)).setText("1500");
        // The on-site form counts days, and leaving the count blank is refused.
        site.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_day_number), ShadowToast.getTextOfLatestToast());
        ((EditText) site.findViewById(R.id.et_number)).setText("2.5");
        // Resetting here means the assertion below can only pass if this second click shows a
        // toast of its own, not the earlier one with the same text.
        ShadowToast.reset();
        site.findViewById(R.id.btn_submit).performClick(); // days are whole: not sent as 0
        assertEquals(screen.getString(R.string.out_of_day_number), ShadowToast.getTextOfLatestToast());
        tab(screen, 1);
        View tel = fragment(screen, FragmentDemandTelTrans.class).getView();
        ((EditText) tel.findViewById(R.id.et_offer_price)).setText("2");
        // The telephone form sends with just a price, and the next activity starting shows the
        // submit went through.
        tel.findViewById(R.id.btn_release_demand).performClick();
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        JSONArray orders = backEnd.server.store().getJSONArray("orders");
        // Exactly one order exists, so neither refused form reached the server. That one order is
        // stored with type 1 and action 1.
        assertEquals(1, orders.length());
        assertEquals(1, orders.getJSONObject(0).getInt("type"));
        assertEquals(1, orders.getJSONObject(0).getInt("action"));
    }

    private static void tab(ReleaseDemandActivity screen, int index) {
        ((RadioGroup) screen.findViewById(R.id.rg_nav_content)).getChildAt(index).performClick();
        // Idling the main looper lets the tab click's fragment change run before the form is
        // looked up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first attached fragment of the given type. If there is none, it fails the test
     * with an AssertionError naming that type.
     */
    private static <T extends Fragment> T fragment(ReleaseDemandActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
