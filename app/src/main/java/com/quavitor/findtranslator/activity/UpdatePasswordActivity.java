/*
 * Lets a user set a new password for the cellphone number passed in the launching intent. A click
 * on the change button checks the two entered passwords locally, and only when both checks pass
 * does it start UpdatePasswordTask. The task shows a loading dialog, calls the "updatePassword"
 * remote method with the cellphone and the new password off the UI thread, and maps the JSON reply
 * to one of its own status codes. onPostExecute turns that code into a toast or, on success, a
 * dialog that sends the user back to the login screen.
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

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity {

	private final String TAG = "PasswordActivity";
	private Activity activity;
	private EditText etNewPasswd;
	private EditText etConfirmPasswd;
	private Button btnChange;
	private String newPassword;
	private String confirmNew;
	/**
	 * Read once from the "cellphone" extra in initVariable and sent as is, including when the
	 * extra is missing and the value is null.
	 */
	private String mCellphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		initVariable();
		initView();
		setListeners();
		bindData();
	}

	private void initVariable() {
		activity = this;
		mCellphone = getIntent().getStringExtra("cellphone");
	}

	private void initView() {
		etNewPasswd = (EditText) findViewById(R.id.et_new_password);
		etConfirmPasswd = (EditText) findViewById(R.id.et_confirm_new_password);
		btnChange = (Button) findViewById(R.id.btn_change_password);
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.update_password);
	}

	private void setListeners() {
		btnChange.setOnClickListener(onClickListener);
	}

	private void bindData() {
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_change_password:
				newPassword = etNewPasswd.getText().toString();
				confirmNew = etConfirmPasswd.getText().toString();
				// The allowed length is 6 to 32 characters inclusive: "abc12" (5) fails and clears
				// both fields, while a mismatched confirmation clears only the second field.
				if (newPassword.length() < 6 || newPassword.length() > 32) {
					etNewPasswd.setText("");
					etConfirmPasswd.setText("");
					T.showShort(activity, R.string.length_range_of_password);
				} else if (!newPassword.equals(confirmNew)) {
					etConfirmPasswd.setText("");
					T.showShort(activity, R.string.different_between_password);
				} else {
					// No parameters are passed, because the task reads the password itself in
					// onPreExecute.
					new UpdatePasswordTask().execute();
				}
				break;
			}
		}
	};

	private class UpdatePasswordTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * These are task-local outcomes, not server codes: server 0 maps to SUCCESS, 102 to
		 * CELLPHONE_NOT_EXIST, and every other code, including 100, to FAILUER.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int CELLPHONE_NOT_EXIST = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private Dialog loading;
		private String newPwd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = DialogUtils.createLoadingDialog(activity, getResources().getString(R.string.common_changing));
			loading.show();
			// The EditText is read here on the UI thread because doInBackground must not touch
			// views; this copy, not the field newPassword, is what gets sent.
			newPwd = etNewPasswd.getText().toString();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}

			String methodName = "updatePassword";
			ArrayList<Object> value = new ArrayList<Object>();
			value.add(mCellphone);
			value.add(newPwd);
			// The names and values are matched by position, so the value list must keep the
			// cellphone first and the password second.
			String result = GsoapUtils.call(activity, methodName,
					new String[] { "cellphone", "password" }, value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, methodName + " " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					// optInt falls back to 0 when "result" is absent or not a number, so such a
					// reply maps to SUCCESS.
					int resultCode = jsonResult.optInt("result");
					if (resultCode == 0) {
						return SUCCESS;
					} else if (resultCode == 102) {
						return CELLPHONE_NOT_EXIST;
					} else if (resultCode == 100) {
						return FAILUER;
					} else {
						return FAILUER;
					}
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
					return FAILUER;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before any branch, so it closes on every outcome.
			loading.dismiss();
			if (result == SUCCESS) {
				showSuccessDialog();
			} else if (result == CELLPHONE_NOT_EXIST) {
				T.showShort(activity, R.string.cellphone_not_exist);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.update_password_failed);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.update_password_failed);
			}
		}

	}

	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.reset_password_success);
		builder.setPositiveButton(R.string.common_relogin, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(activity, LoginActivity.class);
				// If LoginActivity is already in the back stack, CLEAR_TOP finishes the activities
				// above it, this one included, and brings it forward.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		builder.create().show();
	}
}
