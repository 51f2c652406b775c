/*
 * Sends a chat message from one account and checks the message tab. The tab must list the
 * conversation under the other party's name and reopen it with its history. The recipient must see
 * the message and an unrelated account must not. Each account switch hosts a fresh message tab
 * before its list is read.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.ConversationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentMessageTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void messageTabListsTheConversationAndOpensIt() {
        Ui.connect("13800000001");
        // The conversation is opened by a view intent on the chat URI, with the other party's id
        // given as targetId.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://com.quavitor.findtranslator/conversation/private?targetId=10003"));
        ConversationActivity chat = Ui.start(ConversationActivity.class, intent);
        View root = chat.getWindow().getDecorView();
        ((EditText) Ui.find(root, v -> v instanceof EditText)).setText("明天下午三点电话口译可以吗");
        // The send button is found by its visible label, since the chat screen's views are not
        // looked up by id here.
        Ui.shown(root, "发送").performClick();

        FragmentActivity host = Ui.host(new FragmentMessage());
        // Idling the main looper lets the posted list update run before rows are searched.
        ShadowLooper.idleMainLooper();
        View list = host.findViewById(R.id.fl_message_list);
        View row = (View) Ui.shown(list, "明天下午三点电话口译可以吗").getParent();
        // The row is reached as the parent of the message text, and its first child holds the
        // other party's display name.
        assertEquals("王口译", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        row.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        // Tapping the row reopens the same conversation URI, so the same target id comes back.
        assertEquals("10003", opened.getData().getQueryParameter("targetId"));
        ConversationActivity again = Ui.start(ConversationActivity.class, opened);
        assertEquals("王口译", ((TextView) again.findViewById(R.id.tv_header_title)).getText().toString());
        assertNotNull(Ui.shown(again.getWindow().getDecorView(), "明天下午三点电话口译可以吗"));

        // the translator finds it under the customer's name; a third user does not see it
        Ui.connect("13900000002");
        View theirs = Ui.host(new FragmentMessage()).findViewById(R.id.fl_message_list);
        ShadowLooper.idleMainLooper();
        row = (View) Ui.shown(theirs, "明天下午三点电话口译可以吗").getParent();
        assertEquals("张先生", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        Ui.connect("13900000001");
        View other = Ui.host(new FragmentMessage()).findViewById(R.id.fl_message_list);
        ShadowLooper.idleMainLooper();
        // An account outside the conversation finds no row showing that text.
        assertNull(Ui.shown(other, "明天下午三点电话口译可以吗"));
    }
}
