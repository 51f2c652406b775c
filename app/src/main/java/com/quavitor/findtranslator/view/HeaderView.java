/*
 * Drives a screen header: it finds a title text and two back controls inside the given view, makes
 * either back control finish the host activity, and can show a submit button whose clicks go to an
 * OnHeaderSubmit callback. Each constructor runs initView before setListener because the listeners
 * attach to the views found there. The submit-button constructors then look up the button, make it
 * visible and attach the same shared listener.
 */
package com.quavitor.findtranslator.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavitor.findtranslator.R;

public class HeaderView {
	private Activity context;
	private TextView tvTitle;
	private Button btnBackward;
	private ImageButton ibBackward;
	private Button btnSubmit;
	private View view;
	private OnHeaderSubmit onHeaderSubmit;

	public HeaderView(Activity context, View view) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
	}
	public HeaderView(Activity context, View view ,String title) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		tvTitle.setText(title);

	}
	/**
	 * The int is passed to setText(int), so it must be a string resource id rather than a number
	 * to display.
	 */
	public HeaderView(Activity context, View view ,int resid) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		tvTitle.setText(resid);
	}
	
	/**
	 * These four constructors differ only in whether the title and button text are literal strings
	 * or string resource ids.
	 */
	public HeaderView(Activity context, View view, String title, String btntext) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		btnSubmit = (Button) view.findViewById(R.id.btn_header_submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText(btntext);
		btnSubmit.setOnClickListener(onClickListener);
		tvTitle.setText(title);
	}
	
	public HeaderView(Activity context, View view, String title, int btntext) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		btnSubmit = (Button) view.findViewById(R.id.btn_header_submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText(btntext);
		btnSubmit.setOnClickListener(onClickListener);
		tvTitle.setText(title);
	}
	
	public HeaderView(Activity context, View view, int title, String btntext) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		btnSubmit = (Button) view.findViewById(R.id.btn_header_submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText(btntext);
		btnSubmit.setOnClickListener(onClickListener);
		tvTitle.setText(title);
	}
	
	public HeaderView(Activity context, View view, int title, int btntext) {
		this.context = context;
		this.view = view;
		initView();
		setListener();
		btnSubmit = (Button) view.findViewById(R.id.btn_header_submit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText(btntext);
		btnSubmit.setOnClickListener(onClickListener);
		tvTitle.setText(title);
	}



	/**
	 * The submit click calls this callback directly, so it is expected to be set before the submit
	 * button can be clicked.
	 */
	public void setOnHeaderSubmit(OnHeaderSubmit onHeaderSubmit) {
		this.onHeaderSubmit = onHeaderSubmit;
	}

	/**
	 * Lookups search only the passed view, so these ids must exist inside that header layout.
	 */
	private void initView() {
		tvTitle = (TextView) view.findViewById(R.id.tv_header_title);
		btnBackward = (Button) view.findViewById(R.id.btn_header_backward);
		ibBackward = (ImageButton) view.findViewById(R.id.ib_header_backward);
	}

	private void setListener() {
		btnBackward.setOnClickListener(onClickListener);
		ibBackward.setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves every header control and tells them apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_header_backward:
			case R.id.btn_header_backward:
				// Both back controls end the whole host activity, not just the header.
				context.finish();
				break;
			case R.id.btn_header_submit:
				onHeaderSubmit.onSumit(v);
				break;
			default:
				break;
			}
		}
	};

	public static interface OnHeaderSubmit {
		void onSumit(View v);
	}
}
