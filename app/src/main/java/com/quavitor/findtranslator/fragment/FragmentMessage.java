/*
 * Shows the RongIM conversation list inside the message tab by placing a ConversationListFragment
 * in the fl_message_list container.
 */
package com.quavitor.findtranslator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavitor.findtranslator.R;

import io.rong.imkit.fragment.ConversationListFragment;

/**
 * 消息页：显示融云的会话列表，点击会话打开 ConversationActivity
 */
public class FragmentMessage extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores its fragments on its own, so adding
        // only when the container is empty stops a second list from stacking on the first.
        if (getChildFragmentManager().findFragmentById(R.id.fl_message_list) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_message_list, new ConversationListFragment())
                    .commit();
        }
    }
}
