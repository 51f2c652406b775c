// Stand-in for RongCloud's ConversationFragment: one conversation's messages, an input and a send button.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.Locale;

public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private LinearLayout messageList;
    private EditText input;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(getActivity());
        messageList = new LinearLayout(getActivity());
        messageList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messageList);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(getActivity());
        input = new EditText(getActivity());
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(getActivity());
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        bar.addView(send);
        root.addView(bar);

        RongIMClient.getInstance().registerObserver(refresher);
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        RongIMClient.getInstance().unregisterObserver(refresher);
        messageList = null;
        input = null;
        super.onDestroyView();
    }

    /** Shows the conversation rong://<package>/conversation/<type>?targetId=… */
    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
        refresh();
    }

    private void send() {
        String text = input.getText().toString();
        if (conversationType == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (RongIMClient.getInstance().sendMessage(conversationType, targetId, TextMessage.obtain(text)) != null) {
            input.setText("");
        }
    }

    private void refresh() {
        if (messageList == null || conversationType == null) {
            return;
        }
        messageList.removeAllViews();
        for (final Message message : RongIMClient.getInstance().getMessages(conversationType, targetId)) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            // The sender's name stands in for the portrait that the SDK's fragment shows; tapping
            // it calls onUserPortraitClick, as a portrait tap does there.
            TextView sender = new TextView(getActivity());
            sender.setText(RongIM.getUserInfo(message.getSenderUserId()).getName());
            sender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    if (listener != null) {
                        listener.onUserPortraitClick(getActivity(), conversationType,
                                RongIM.getUserInfo(message.getSenderUserId()));
                    }
                }
            });
            row.addView(sender);
            TextView text = new TextView(getActivity());
            text.setText(textOf(message.getContent()));
            row.addView(text);
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    return listener != null && listener.onMessageLongClick(getActivity(), v, message);
                }
            });
            messageList.addView(row);
        }
    }

    /**
     * Bodies other than TextMessage, such as RichContentMessage, show as an empty string, while
     * the SDK's fragment draws each message type with its own view.
     */
    static String textOf(MessageContent content) {
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        }
        return "";
    }
}
