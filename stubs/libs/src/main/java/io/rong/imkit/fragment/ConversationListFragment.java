// Stand-in for RongCloud's ConversationListFragment: the conversations that have messages; a tap opens one.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class ConversationListFragment extends Fragment {
    private LinearLayout conversationList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        conversationList = new LinearLayout(getActivity());
        conversationList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(conversationList);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt only on resume, with no observer registered, so messages that arrive while the
        // list is shown appear only after the next resume; the SDK's list updates itself.
        conversationList.removeAllViews();
        for (final Message message : RongIMClient.getInstance().getLatestMessages()) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getActivity());
            title.setText(RongIM.getUserInfo(message.getTargetId()).getName());
            row.addView(title);
            TextView last = new TextView(getActivity());
            last.setText(ConversationFragment.textOf(message.getContent()));
            row.addView(last);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.getInstance().startConversation(getActivity(), message.getConversationType(),
                            message.getTargetId(), null);
                }
            });
            conversationList.addView(row);
        }
    }

    @Override
    public void onDestroyView() {
        conversationList = null;
        super.onDestroyView();
    }
}
