/*
 * Shows the logged-in user's personal page: avatar, nickname, a five-row menu, an auto-login
 * switch and an exit button. onCreateView builds the data, looks up the views, makes this fragment
 * the listener for all four controls, then fills them, in that order. A menu tap opens one screen
 * per row, and the avatar opens TransDataActivity. The exit button calls back to whoever set
 * OnExitAppListener. The switch writes its state to the same preferences entry that bindData
 * reads.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.AboutActivity;
import com.quavitor.findtranslator.activity.BalanceMenuActivity;
import com.quavitor.findtranslator.activity.CallRecordsActivity;
import com.quavitor.findtranslator.activity.PasswordActivity;
import com.quavitor.findtranslator.activity.ProblemReportActivity;
import com.quavitor.findtranslator.activity.TransDataActivity;
import com.quavitor.findtranslator.adapter.ImageItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransPersonal extends Fragment implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Host activity, captured in onCreateView; used for intents, preferences and the adapter.
	 */
	private Activity activity;
	
	private ImageItemAdapter itemAdapter;
	private UserLogin userLogin;
	
	private RelativeLayout rlAvatar;
	private ImageButton ibAvatar;
	private TextView tvNickname;
	private List<ListItem> itemList;
	private ListView lvPersonalList;
	private CheckBox cbAutoLogin;
	private Button btnExit;
	
	/**
	 * Set from outside and may stay null, in which case the exit button does nothing.
	 */
	private OnExitAppListener onExitAppListener;
	
	public interface OnExitAppListener {
		void onExit();
	}
	
	public void setOnExitAppListener(OnExitAppListener onExitAppListener) {
		this.onExitAppListener = onExitAppListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trans_personal, container, false);
		activity = getActivity();
		
		// initVariable must run first, since it builds the adapter and loads the user that
		// bindData shows. setListeners runs before bindData, so restoring the checkbox from
		// preferences fires onCheckedChanged, which writes the same value back.
		initVariable();
		initView(view);
		setListeners();
		bindData();
		
		return view;
	}
	
	@Override
	public void onStart() {
		// Runs on every start, not only when the view is created. The image is loaded only when a
		// user with an avatar URL is present.
		if (null != userLogin && !TextUtils.isEmpty(userLogin.getAvatar())) {
			ImageLoaderUtils.getInstance().displayImage(userLogin.getAvatar(), ibAvatar);
		}
		super.onStart();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Positions follow the order in which initItem adds rows: 0 balance, 1 call records, 2
		// password, 3 feedback, 4 about. Adding or reordering a row in initItem needs the same
		// change here.
		switch (position) {
		case 0:
			intent.setClass(activity, BalanceMenuActivity.class);
			break;
		case 1:
			intent.setClass(activity, CallRecordsActivity.class);
			break;
		case 2:
			// 修改密码
			intent.setClass(activity, PasswordActivity.class);
			break;
		case 3:
			// 问题反馈
			intent.setClass(activity, ProblemReportActivity.class);
			break;
		case 4:
			// 关于
			intent.setClass(activity, AboutActivity.class);
			break;
		}
		activity.startActivity(intent);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_tswitch_auto_login:
			// 自动登录
			SharedPreferences settings = activity.getSharedPreferences(
					"application-configs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Same file and key that bindData reads; commit writes synchronously before returning.
			editor.putBoolean("AUTO_LOGIN", isChecked);
			editor.commit();
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_layout_avatar:
			// 打开交易资料界面
			Intent dataIntent = new Intent(activity, TransDataActivity.class);
			activity.startActivity(dataIntent);
			break;
		case R.id.btn_personal_exit:
			// 退出应用
			if (null != onExitAppListener) {
				onExitAppListener.onExit();
			}
			break;
		}
	}
	
	private void initVariable() {
		itemList = new ArrayList<ListItem>();
		itemAdapter = new ImageItemAdapter(activity, initItem(itemList));
		// onStart and bindData both skip the user fields when this is null.
		userLogin = App.getInstance().getUserLogin(activity);
	}
	
	private void initView(View view) {
		// 头像布局
		rlAvatar = (RelativeLayout) view.findViewById(R.id.id_avatar);
		// The avatar button and nickname are looked up inside the avatar layout, not in the whole
		// view.
		ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
		tvNickname = (TextView) rlAvatar.findViewById(R.id.tv_nickname);
		
		lvPersonalList = (ListView) view.findViewById(R.id.lv_personal_list);
		cbAutoLogin = (CheckBox) view.findViewById(R.id.cb_tswitch_auto_login);
		btnExit = (Button) view.findViewById(R.id.btn_personal_exit);
	}
	
	private void setListeners() {
		ibAvatar.setOnClickListener(this);
		lvPersonalList.setOnItemClickListener(this);
		cbAutoLogin.setOnCheckedChangeListener(this);
		btnExit.setOnClickListener(this);
	}
	
	private void bindData() {
		lvPersonalList.setAdapter(itemAdapter);
		SharedPreferences settings = activity.getSharedPreferences(
				"application-configs", Context.MODE_PRIVATE);
		// Defaults to unchecked when the key has never been stored.
		boolean autoLogin = settings.getBoolean("AUTO_LOGIN", false);
		cbAutoLogin.setChecked(autoLogin);
		if (null != userLogin) {
			tvNickname.setText(userLogin.getNickname());
		}
	}
	
	// 初始化菜单列表
	private List<ListItem> initItem(List<ListItem> itemList) {
		// Fills the given list in place and returns it, each item holding a drawable id and a
		// label. getString needs the fragment attached, which holds when this is called from
		// onCreateView.
		ListItem listItem;
		
		listItem = new ListItem();
		listItem.setId(R.drawable.ic_balance);
		listItem.setLabel(getString(R.string.account_balance));
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setId(R.drawable.ic_call_record);
		listItem.setLabel(getString(R.string.call_records));
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setId(R.drawable.ic_password);
		listItem.setLabel(getString(R.string.change_password));
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setId(R.drawable.ic_feedback);
		listItem.setLabel(getString(R.string.problem_report));
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setId(R.drawable.ic_about);
		listItem.setLabel(getString(R.string.common_about));
		itemList.add(listItem);
		
		return itemList;
	}
}
