/*
 * Changes the logged-in user's password. onClick validates the three fields, then ChangePwdTask
 * runs the "changePassword" service call off the UI thread with the stored token, the old password
 * and the new one. The task maps the JSON "result" code to a local outcome code and reports it in
 * onPostExecute. On success, a dialog offers a button that opens LoginActivity. userLogin is read
 * once in initVariable and supplies the token.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity implements View.OnClickListener {
	
	private final String TAG = "PasswordActivity";
	
	private Activity activity;

	private UserLogin userLogin;
	
	private EditText etOldPasswd;
	private EditText etNewPasswd;
	private EditText etConfirmPasswd;
	
	private Button btnChange;
	
	private String oldPassword;
	private String newPassword;
	private String confirmNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password);
		
		initVariable();
		initView();
		setListeners();
		bindData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_password:
			oldPassword = etOldPasswd.getText().toString();
			newPassword = etNewPasswd.getText().toString();
			confirmNew = etConfirmPasswd.getText().toString();
			// Checks run in order: any empty field, then new-password length outside 6..32
			// inclusive, then a mismatch with the confirmation. A 5-character new password clears
			// both new-password fields.
			if (oldPassword.equals("") || newPassword.equals("") || confirmNew.equals("")) {
				T.showShort(activity, R.string.please_check_and_fill);
			} else if (newPassword.length() < 6 || newPassword.length() > 32) {
				etNewPasswd.setText("");
				etConfirmPasswd.setText("");
				T.showShort(activity, R.string.length_range_of_password);
			} else if (!newPassword.equals(confirmNew)) {
				etConfirmPasswd.setText("");
				T.showShort(activity, R.string.different_between_password);
			} else {
				/**
				 * 执行修改密码操作
				 */
				new ChangePwdTask().execute();
			}
			break;

		default:
			break;
		}
	}
	
	private void initVariable() {
		activity = this;
		
		// Holds the session whose token is sent with the change request.
		userLogin = App.getInstance().getUserLogin(this);
	}
	
	private void initView() {
		etOldPasswd = (EditText) findViewById(R.id.et_old_password);
		etNewPasswd = (EditText) findViewById(R.id.et_new_password);
		etConfirmPasswd = (EditText) findViewById(R.id.et_confirm_new_password);
		btnChange = (Button) findViewById(R.id.btn_change_password);
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.change_password);
	}

	private void setListeners() {
		btnChange.setOnClickListener(this);
	}

	private void bindData() {
		
	}
	
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.change_password_success);
		builder.setPositiveButton(R.string.common_relogin, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/********************************************************
	* 描述：修改密码异步任务
	********************************************************/
	private class ChangePwdTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * Outcome codes are private to the task; doInBackground produces one and onPostExecute
		 * turns it into a dialog or toast.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		
		private Dialog loading;
		
		private String oldPwd;
		private String newPwd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = DialogUtils.createLoadingDialog(activity, getResources().getString(R.string.common_changing));
			loading.show();
			// Field text is read here on the UI thread, because doInBackground runs on a worker
			// thread and must not touch views.
			oldPwd = etOldPasswd.getText().toString();
			newPwd = etNewPasswd.getText().toString();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int resultCode;
			NetUtils netUtils = new NetUtils(activity);
			// Without a connection, the service call is skipped entirely.
			if (!netUtils.isConnectingToInternet()) {
				resultCode = NO_NETWORKS_FOUND;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				String method = "changePassword";
				value.add(userLogin.getToken());
				value.add(oldPwd);
				value.add(newPwd);
				
				// Names are paired with the value list by position: token, oldpwd, newpwd.
				String[] parameters = { "token", "oldpwd", "newpwd" };
				String result = GsoapUtils.call(activity, method, parameters, value);
				// A null or empty reply counts as failure without attempting to parse it.
				if (TextUtils.isEmpty(result)) {
					resultCode = FAILUER;
					L.d(TAG, method + " failed.");
				} else {
					L.i(TAG, method + " " + result);
					try {
						JSONObject jsons = new JSONObject(result);
						// JSONObject.optInt returns 0 when "result" is missing or not numeric, so
						// such a reply falls into the success branch.
						int code = jsons.optInt("result");
						// 0 means success and 104 means a token error; 100 and every other code
						// mean failure.
						if (code == 0) {
							resultCode = SUCCESS;
						} else if (code == 104) {
							resultCode = TOKEN_ERROR;
						} else if (code == 100) {
							resultCode = FAILUER;
						} else {
							resultCode = FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
						resultCode = FAILUER;
					}
				}
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// TOKEN_ERROR reaches the final branch and shows the same failure toast as FAILUER.
			loading.dismiss();
			if (result == SUCCESS) {
				showSuccessDialog();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.change_password_failed);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.change_password_failed);
			}
		}
	}
	
}
