/*
 * Shows a conversation list screen whose header title depends on the type query parameter of the
 * launching intent's data URI. The values group, private, discussion and system each get their own
 * title, and any other value keeps the default.
 */
package com.quavitor.findtranslator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.view.HeaderView;

public class SubConversationListActivtiy extends FragmentActivity {
	private String type;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_conversation_list);

        initVariable(getIntent());
        initView();
    }
    
    private void initVariable(Intent intent) {
    	// The launching intent must carry a data URI with a type parameter, because initView calls
    	// equals on this value.
    	type = intent.getData().getQueryParameter("type");
    }
    
    private void initView() {
    	String title = "聚合";
		if (type.equals("group")) {
			title = "聚合群组";
		} else if (type.equals("private")) {
			title = "聚合单聊";
		} else if (type.equals("discussion")) {
			title = "聚合讨论组";
		} else if (type.equals("system")) {
			title = "聚合系统会话";
		}
    	new HeaderView(this, findViewById(R.id.id_header_title), title);
    }
}
