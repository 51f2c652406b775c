/*
 * Robolectric tests that move orders through their statuses, partly on the order detail screen and
 * partly by direct back-end calls made as each party. order places an order as the customer and
 * replays status changes along the normal path: 0 to 1, 2, 3, 10 and 15, or 0 to 4 for a
 * cancellation. Each step is made by the party allowed to make it. act opens an order as the
 * currently logged-in party and submits with one of its buttons. stored then reads the back end's
 * record to check statuses, balances and saved fields. tokens caches one back-end login per party
 * for direct calls.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    private static final String CUSTOMER = "13800000001";
    private static final String TRANSLATOR = "13900000001";

    @Rule
    public final BackEnd backEnd = new BackEnd();
    /**
     * Maps a cellphone to its back-end token, so each party is logged in at most once per test.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Test
    public void bothPartiesTakeAWrittenOrderFromConfirmationToRating() throws Exception {
        // A written order (type 0) at 80 per thousand words for 2.5 thousand words, naming
        // translator T10002, left at status 0.
        String id = order(0, 80, "T10002", 0);
        Ui.login(CUSTOMER);
        act(id, R.id.btn_three_right); // confirm the translator
        Ui.login(TRANSLATOR);
        act(id, R.id.btn_two_right); // accept the order
        Ui.login(CUSTOMER);
        act(id, R.id.btn_two_right); // pay 80 × 2.5
        // The payment is 80 × 2.5 = 200: the customer's balance drops from 500 to 300, and 200
        // lands in the translator's accounts.
        assertEquals(300.0, backEnd.server.user(CUSTOMER).getDouble("balance"), 0);
        assertEquals(200.0, backEnd.server.user(TRANSLATOR).getDouble("accounts"), 0);
        Ui.login(TRANSLATOR);
        OrderDetailActivity screen = Ui.openOrder(id);
        screen.findViewById(R.id.btn_dest_document).performClick();
        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        Ui.uploaded(screen, upload, "译文.docx");
        Ui.submit(screen, R.id.btn_one_right); // deliver
        assertEquals("译文.docx", stored(id).getString("desdoc"));
        Ui.login(CUSTOMER);
        screen = Ui.openOrder(id);
        ((RatingBar) screen.findViewById(R.id.rb_star_level)).setRating(4);
        ((CheckBox) screen.findViewById(R.id.cb_switch_comments)).setChecked(true);
        ListView ratings = (ListView) screen.findViewById(R.id.lv_order_comments);
        shadowOf(ratings).performItemClick(0);
        Ui.pickRow(screen, 0); // 非常好
        ((EditText) screen.findViewById(R.id.et_other)).setText("译文准确");
        Ui.submit(screen, R.id.btn_two_right); // accept the translation
        JSONObject order = stored(id);
        // Accepting takes the order to status 15 and saves the star level, quality 4, timeliness 2
        // and the text typed in the other-comment field.
        assertEquals("15 4 4 2 译文准确", order.getInt("status") + " " + order.getInt("starlevel") + " "
                + order.getInt("translationquality") + " " + order.getInt("timely") + " " + order.getString("evaluation"));
        screen = Ui.openOrder(id);
        assertEquals("译文准确", Ui.text(screen.findViewById(R.id.fl_order_comments), R.id.tv_other));
    }

    @Test
    public void customerCancelsReopensAndDeletes() throws Exception {
        // The two orders differ only in naming a translator, which decides where a reopened order
        // goes.
        String named = order(0, 80, "T10002", 0);
        String unnamed = order(0, 80, "", 0);
        Ui.login(CUSTOMER);
        OrderDetailActivity screen = Ui.openOrder(unnamed);
        screen.findViewById(R.id.btn_three_right).performClick();
        assertEquals(screen.getString(R.string.specify_translator_first), ShadowToast.getTextOfLatestToast());
        act(named, R.id.btn_three_center); // cancel
        act(unnamed, R.id.btn_three_center);
        assertEquals(4, stored(named).getInt("status"));
        // A named order reopens at 1, waiting on its translator, and is cancelled from there with
        // the two-button bar. An unnamed one reopens at 0, back on the market.
        act(named, R.id.btn_three_right); // reopen: straight back to the named translator
        assertEquals(1, stored(named).getInt("status"));
        act(named, R.id.btn_two_right); // cancel once more
        assertEquals(4, stored(named).getInt("status"));
        act(unnamed, R.id.btn_three_right); // reopen: back to the market
        assertEquals(0, stored(unnamed).getInt("status"));
        act(unnamed, R.id.btn_three_center);
        screen = Ui.openOrder(unnamed);
        // Only an order cancelled again, at status 4, offers delete. Afterwards one of the two
        // orders is left in the store.
        screen.findViewById(R.id.btn_three_center).performClick(); // delete
        Ui.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, backEnd.server.store().getJSONArray("orders").length());
        // Restarting with the deleted order's intent fails to load, and the user-detail button
        // then has no data to open.
        OrderDetailActivity gone = Ui.start(OrderDetailActivity.class, screen.getIntent());
        Ui.waitFor(() -> gone.getString(R.string.load_data_failed).equals(ShadowToast.getTextOfLatestToast()));
        gone.findViewById(R.id.btn_user_detail).performClick();
        assertEquals(gone.getString(R.string.try_again_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmingAfterTheTranslatorLeftIsRefused() throws Exception {
        String id = order(0, 80, "T10002", 0);
        Ui.login(CUSTOMER);
        OrderDetailActivity screen = Ui.openOrder(id);
        // The customer confirms (0 to 1) and the translator rejects (1 back to 0) while the screen
        // still shows status 0, so its confirm button now meets an order without a translator.
        order(id, CUSTOMER, 0, 1);
        order(id, TRANSLATOR, 1, 0); // rejected meanwhile: the order has no translator any more
        Ui.login(CUSTOMER);
        screen.findViewById(R.id.btn_three_right).performClick();
        Ui.waitFor(() -> screen.getString(R.string.no_translator).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(0, stored(id).getInt("status"));
    }

    @Test
    public void payingWithTooLowABalanceTopsUpTheMissingAmount() throws Exception {
        // Type 2 with number 1: the price 502.3 is the whole charge. Against the balance of 500,
        // 2.30 is missing.
        String id = order(2, 502.3, "T10002", 2); // 502.3 × 1 day against a balance of 500
        Ui.login(CUSTOMER);
        OrderDetailActivity screen = Ui.openOrder(id);
        screen.findViewById(R.id.btn_two_right).performClick();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("余额不足，还需2.30金币，是否立即充值？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TopupActivity topup = Ui.start(TopupActivity.class, shadowOf(screen).getNextStartedActivity());
        // The top-up screen is prefilled with the shortfall, while the order stays at 2 and the
        // balance at 500 until a top-up is paid.
        assertEquals("2.30", Ui.text(topup, R.id.et_topup_amount));
        assertEquals(2, stored(id).getInt("status"));
        assertEquals(500.0, backEnd.server.user(CUSTOMER).getDouble("balance"), 0);
    }

    @Test
    public void translatorDeliversOnlyWithATranslationAndCancelsAnAcceptedOrder() throws Exception {
        String accepted = order(2, 100, "T10002", 2);
        Ui.login(TRANSLATOR);
        act(accepted, R.id.btn_one_right); // cancel: no money moves
        assertEquals(4, stored(accepted).getInt("status"));
        assertEquals(0, backEnd.server.user(TRANSLATOR).getDouble("balance"), 0);
        assertEquals(500.0, backEnd.server.user(CUSTOMER).getDouble("balance"), 0);
        // At status 3 a written order has no desdoc yet (order uploads one only on the way to 10),
        // so delivery is refused. The telephone order needs no document and goes to 10.
        String written = order(0, 80, "T10002", 3);
        String tel = order(1, 2, "T10002", 3);
        OrderDetailActivity screen = Ui.openOrder(written);
        screen.findViewById(R.id.btn_one_right).performClick();
        assertEquals(screen.getString(R.string.out_of_des_doc), ShadowToast.getTextOfLatestToast());
        screen = Ui.openOrder(tel);
        assertEquals(screen.getString(R.string.common_delivery), Ui.text(screen, R.id.btn_one_right));
        Ui.submit(screen, R.id.btn_one_right);
        assertEquals(3, stored(written).getInt("status"));
        assertEquals(10, stored(tel).getInt("status"));
    }

    @Test
    public void anOrderAcceptedWhileTheTranslatorWasAwayShowsItsRatingOnReturn() throws Throwable {
        // A telephone order already delivered (status 10). While the translator is away, the
        // customer rates it and accepts it (10 to 15).
        String id = order(1, 2, "T10002", 10);
        Ui.login(TRANSLATOR);
        OrderDetailActivity screen = awayWhile(id, () -> {
            call(CUSTOMER, "updateOrderDetail", "orderid", id, "starlevel", "5", "evaluation", "沟通顺畅");
            order(id, CUSTOMER, 10, 15);
        });
        Ui.waitFor(() -> screen.findViewById(R.id.rb_star_level) != null);
        assertEquals(5, ((RatingBar) screen.findViewById(R.id.rb_star_level)).getRating(), 0);
        assertEquals("沟通顺畅", Ui.text(screen.findViewById(R.id.fl_order_comments), R.id.tv_other));
    }

    @Test
    public void anOrderDeliveredWhileTheCustomerWasAwayCanBeAcceptedOnReturn() throws Throwable {
        // While the customer is away, the order moves 2 to 3 and the translator uploads a draft
        // and delivers (3 to 10). The screen built at status 2 must catch up on return.
        String id = order(0, 80, "T10002", 2);
        Ui.login(CUSTOMER);
        OrderDetailActivity screen = awayWhile(id, () -> {
            order(id, CUSTOMER, 2, 3);
            call(TRANSLATOR, "updateOrderDetail", "orderid", id, "desdoc", "初稿.docx");
            order(id, TRANSLATOR, 3, 10);
        });
        Ui.waitFor(() -> screen.findViewById(R.id.cb_switch_comments) != null);
        ((RatingBar) screen.findViewById(R.id.rb_star_level)).setRating(5);
        Ui.submit(screen, R.id.btn_two_right); // the bar built at 2 now accepts the translation
        assertEquals(15, stored(id).getInt("status"));
        assertEquals(5, stored(id).getInt("starlevel"));
    }

    /** Opens the order's screen, leaves it while the parties move the order on, and comes back to it. */
    private static OrderDetailActivity awayWhile(String id, ThrowingRunnable meanwhile) throws Throwable {
        // setup creates, starts and resumes the screen. The wait for the order type text ensures
        // the first load has finished before the screen is stopped.
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class,
                Ui.intent(OrderDetailActivity.class, "orderId", id)).setup();
        OrderDetailActivity screen = controller.get();
        Ui.waitFor(() -> Ui.text(screen, R.id.tv_order_type).length() > 0);
        controller.pause().stop();
        meanwhile.run();
        // Returning through restart, start and resume reloads the order. Callers then wait for the
        // views built for the new status.
        controller.restart().start().resume();
        return screen;
    }

    private static void act(String id, int button) {
        // Uses whichever party Ui.login last stored, so the caller logs in the right party first.
        Ui.submit(Ui.openOrder(id), button);
    }

    private JSONObject stored(String id) throws Exception {
        // Linear scan of the back end's stored orders by orderid; a missing order fails the test
        // instead of returning null.
        JSONArray orders = backEnd.server.store().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("orderid").equals(id)) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    /** An order of the customer (2.5 thousand words, or 1 minute/day), moved by its parties up to the status. */
    private String order(int type, double price, String translator, int status) throws Exception {
        // Written orders (type 0) use 2.5 as the number, all others 1. The deadline is fixed far
        // ahead so no order expires during a test.
        JSONObject placed = call(CUSTOMER, "submitOrder", "action", 0, "type", type, "translator", translator,
                "price", String.valueOf(price), "number", type == 0 ? "2.5" : "1", "deadline", "2030-01-01 12:00:00");
        String id = placed.getString("orderid");
        // The status must be one of 0, 1, 2, 3, 4, 10 or 15. For example, status 2 replays 0 to 1
        // as the customer and 1 to 2 as the translator, then stops at path[2].
        int[] path = status == 4 ? new int[] {0, 4} : new int[] {0, 1, 2, 3, 10, 15};
        for (int i = 0; path[i] != status; i++) {
            // A written order can reach 10 only with a translation uploaded, so the translator
            // uploads a draft first.
            if (path[i + 1] == 10 && type == 0) {
                call(TRANSLATOR, "updateOrderDetail", "orderid", id, "desdoc", "初稿.docx");
            }
            // The customer moves the order out of 0, 2 and 10 and makes every cancellation to 4;
            // the translator moves it out of 1 and 3.
            order(id, Arrays.asList(0, 2, 10).contains(path[i]) || path[i + 1] == 4 ? CUSTOMER : TRANSLATOR, path[i], path[i + 1]);
        }
        return id;
    }

    private void order(String id, String who, int from, int to) throws Exception {
        // The given status is the order's current one; a result other than 0, such as a refused
        // move, fails the test at once.
        assertEquals(0, call(who, "updateOrderStatus", "orderid", id, "currentstatus", from, "nextstatus", to).getInt("result"));
    }

    /** Calls the back end as the given party's app would, logging it in on its first call. */
    private JSONObject call(String cellphone, String method, Object... pairs) throws Exception {
        // The first call for a cellphone logs it in through Ui.token; later calls reuse the cached
        // token.
        return Ui.call(tokens.computeIfAbsent(cellphone, Ui::token), method, pairs);
    }
}
