/*
 * Tests the chat screen as the customer sees it, opened from 李翻译's detail screen. The started
 * intent is resolved to ConversationActivity through the package manager. Tests cover the header
 * title under a Turkish locale, and long-press menus on messages with and without an order number.
 * They also cover portrait taps that open a different profile screen depending on the viewer's
 * role and the target. Two helpers find views by their displayed text, and send through the
 * screen's own input box and send button.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    /**
     * Searches the window's decor view for a view showing the text. Callers treat a null result as
     * "not displayed", as the deletion check does.
     */
    private static View shown(ConversationActivity screen, String text) {
        return Ui.shown(screen.getWindow().getDecorView(), text);
    }

    private static void send(ConversationActivity screen, String text) {
        View root = screen.getWindow().getDecorView();
        ((EditText) Ui.find(root, v -> v instanceof EditText)).setText(text);
        shown(screen, "发送").performClick();
    }

    /** A customer logs in, connects the chat as MainActivity does and opens the chat from 李翻译's detail screen. */
    private static ConversationActivity openChat() {
        Ui.connect("13800000001");
        TransDetailActivity detail = Ui.start(TransDetailActivity.class, Ui.intent(TransDetailActivity.class, "userid", "10002"));
        TextView nickname = (TextView) detail.findViewById(R.id.tv_trans_nickname);
        Ui.waitFor(() -> "李翻译".equals(nickname.getText().toString()));
        detail.findViewById(R.id.btn_conversation).performClick();
        Intent[] chat = new Intent[1];
        // The chat intent is started asynchronously. The one-element array lets the polling lambda
        // keep the intent once it appears.
        Ui.waitFor(() -> (chat[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals("10002", chat[0].getData().getQueryParameter("targetId"));
        assertEquals(ConversationActivity.class.getName(),
                detail.getPackageManager().resolveActivity(chat[0], 0).activityInfo.name);
        return Ui.start(ConversationActivity.class, chat[0]);
    }

    @Test
    @Config(qualifiers = "tr") // a device set to Turkish, where "private" upper-cases to PRİVATE
    public void customerChatsWithTranslator() {
        ConversationActivity screen = openChat();
        // Under the Turkish qualifier, the header must still be the partner's nickname.
        assertEquals("李翻译", ((TextView) screen.findViewById(R.id.tv_header_title)).getText().toString());
    }

    @Test
    public void longPressOnOrderNumberOpensTheOrderOrDeletes() throws Exception {
        ConversationActivity screen = openChat();
        send(screen, "好的，谢谢");
        ((View) shown(screen, "好的，谢谢").getParent()).performLongClick();
        // Plain text with no order number must not raise a menu.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A real order is created, so the number sent in the chat exists on the server.
        String id = Ui.call(App.getInstance().getUserLogin(null).getToken(), "submitOrder", "action", 0, "type", 0)
                .getString("orderid");
        String text = "请看订单" + id;
        send(screen, text);
        ((View) shown(screen, text).getParent()).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The menu offers the order number first and deletion second, which is why the clicks
        // below use items 0 and 1.
        assertArrayEquals(new CharSequence[] {id, "删除消息"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        OrderDetailActivity order = Ui.start(OrderDetailActivity.class, shadowOf(screen).getNextStartedActivity());
        TextView type = (TextView) order.findViewById(R.id.tv_order_type);
        // The order type fills in only after the detail screen has loaded the order whose id came
        // from the message.
        Ui.waitFor(() -> type.getText().length() > 0);

        ((View) shown(screen, text).getParent()).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // After deletion the text is no longer displayed, so the helper finds nothing.
        assertNull(shown(screen, text));
    }

    @Test
    public void portraitOpensTheProfileForTheRole() {
        ConversationActivity screen = openChat();
        send(screen, "在吗");
        ((ViewGroup) shown(screen, "在吗").getParent()).getChildAt(0).performClick();
        Intent own = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerDataActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("10001", own.getStringExtra("userid"));

        // Each case gives the logged-in phone, the tapped user id and the expected screen. A
        // customer tapping 10002 gets the translator's detail. The translator tapping their own id
        // 10002 gets their own data screen. The translator tapping customer 10001 gets the
        // customer's detail.
        String[][] cases = {{"13800000001", "10002", TransDetailActivity.class.getName()},
                {"13900000001", "10002", TransDataActivity.class.getName()},
                {"13900000001", "10001", CustomerDetailActivity.class.getName()}};
        for (String[] c : cases) {
            Ui.login(c[0]);
            // The handler is called directly with a built UserInfo, so each role and target pair
            // runs without sending messages from every account.
            screen.onUserPortraitClick(screen, Conversation.ConversationType.PRIVATE, new UserInfo(c[1], "", null));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[2], started.getComponent().getClassName());
            assertEquals(c[1], started.getStringExtra("userid"));
        }
    }
}
