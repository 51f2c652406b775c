package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.RongCloudEvent;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.ConversationActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentMessageTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    /** The first view under root that passes the test, or null. */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View shown(View root, String text) {
        return find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void messageTabListsTheConversationAndOpensIt() {
        Ui.login("13800000001");
        RongIM.connect(App.getInstance().getUserLogin(null).getTokenRongcloud(), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userid) {
                RongCloudEvent.getInstance().setOtherListener();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        ShadowLooper.idleMainLooper();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://com.quavitor.findtranslator/conversation/private?targetId=10003"));
        ConversationActivity chat = Ui.start(ConversationActivity.class, intent);
        View root = chat.getWindow().getDecorView();
        ((EditText) find(root, v -> v instanceof EditText)).setText("明天下午三点电话口译可以吗");
        shown(root, "发送").performClick();

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentMessage()).commit();
        ShadowLooper.idleMainLooper();
        View list = host.findViewById(R.id.fl_message_list);
        View row = (View) shown(list, "明天下午三点电话口译可以吗").getParent();
        assertEquals("王口译", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        row.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals("10003", opened.getData().getQueryParameter("targetId"));
        ConversationActivity again = Ui.start(ConversationActivity.class, opened);
        assertEquals("王口译", ((TextView) again.findViewById(R.id.tv_header_title)).getText().toString());
        assertNotNull(shown(again.getWindow().getDecorView(), "明天下午三点电话口译可以吗"));
    }
}
