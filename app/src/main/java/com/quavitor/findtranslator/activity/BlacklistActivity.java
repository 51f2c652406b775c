/*
 * Shows a screen with the blacklist layout and a header titled with the blacklist string.
 * setListener and bindData have empty bodies, so onCreate only inflates the layout and builds the
 * header.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.os.Bundle;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.view.HeaderView;

public class BlacklistActivity extends Activity {
	/** Activity **/
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		initVariabel();
		initView();
		setListener();
		bindData();
	}

	/**
	 * Initialize variable
	 */
	private void initVariabel() {
		// Set before initView because HeaderView is given this reference.
		activity = this;
	}
	
	/**
	 * Initialize view
	 */
	private void initView() {
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.common_blacklist);
	}
	
	/**
	 * Set Listener
	 */
	private void setListener() {
		
	}
	
	/**
	 * Bind Data
	 */
	private void bindData() {
		
	}
}
