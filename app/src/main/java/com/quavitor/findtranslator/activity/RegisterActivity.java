/*
 * Registers a new account by cellphone number in two steps. The send button builds a 4-digit code
 * locally with SecureRandom and texts it through HttpPost. The register button checks that code,
 * the number it went to and a 10-minute window, then calls the UserRegister SOAP method through
 * GsoapUtils and shows the password the server returns. The state shared between the two steps is
 * SMSCode, SMSCellphone and sendTime. An optional agency checkbox loads the organization list once
 * into a spinner, and the selected entry's resid is sent as the organization.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.HttpPost;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private final String TAG = "RegisterActivity";
	private Activity activity;
	
	
	private EditText etCellphone, etSMSCode;
	private Button btnSendSMSCode, btnRegister;
	private CheckBox cbAgency;
	private Spinner spAgency;
	
	private List<Resource> orgList;
	private List<String> orgLabels;
	private ArrayAdapter<String> orgAdapter;
	
	/**
	 * Rebuilt from empty on every send request, so a resend replaces the previous code.
	 */
	private String SMSCode = "";
	private String SMSCellphone; // 验证码发往的手机号码
	/**
	 * Stays 0 until a send succeeds, and is reset to 0 when a send fails. With 0, the current time
	 * minus sendTime is far above DURATION_TIME, so registration reports the code as expired.
	 */
	private long sendTime;
	private final int DURATION_TIME = 10 * 60 * 1000; // 10分钟
	/**
	 * Mirrors the checkbox state; read by the click handler and by RegisterTask to decide whether
	 * an organization id is sent.
	 */
	private boolean isCheckedAgency = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		activity = RegisterActivity.this;

		// initView must run before setListeners, because the listeners are attached to the views
		// it looks up.
		initVariable();
		initView();
		setListeners();
		bindData();
	}

	private void initVariable() {

	}

	private void initView() {
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.common_register);
		etCellphone = (EditText)findViewById(R.id.et_register_cellphone);
		etSMSCode = (EditText)findViewById(R.id.et_register_smscode);
		btnSendSMSCode = (Button)findViewById(R.id.btn_register_get_smscode);
		btnRegister = (Button)findViewById(R.id.btn_register);
		cbAgency = (CheckBox)findViewById(R.id.cb_agency_recommended);
		spAgency = (Spinner)findViewById(R.id.sp_agency_recommended);
	}

	private void setListeners() {
		btnSendSMSCode.setOnClickListener(onClickListener);
		btnRegister.setOnClickListener(onClickListener);
		// 手机号
		etCellphone.addTextChangedListener(textWatcher);

		// 代理商checkbox
		cbAgency.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void bindData() {

	}

	/**
	 * Colors the send button red once more than 7 characters are typed and gray otherwise; only
	 * the color changes, and the button stays clickable either way.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Uses the text captured in beforeTextChanged, e.g. 8 characters turns the button red
			// and 7 turns it gray.
			if (temp.length() > 7) {
				btnSendSMSCode.setTextColor(activity.getResources().getColor(R.color.text_red));
			} else {
				btnSendSMSCode.setTextColor(activity.getResources().getColor(R.color.text_gray));
			}
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_register_get_smscode:
				// The number must be non-empty and pass Tools.isMobileNO before a code is
				// generated.
				if (TextUtils.isEmpty(etCellphone.getText().toString())) {
					T.showShort(activity, R.string.please_fill_cellphone);
				} else if (!Tools.isMobileNO(etCellphone.getText().toString())) {
					T.showShort(activity, R.string.cellphone_error);
				} else {
					// Request sms send.
					SMSCode = "";
					// Remembers which number the code went to, so registration can reject a code
					// used with a different number.
					SMSCellphone = etCellphone.getText().toString();
					SecureRandom random = new SecureRandom();
					// Appends four digits from 0 to 9 as text, so leading zeros survive, e.g. 0,
					// 4, 2, 7 gives "0427".
					for (int i = 0; i < 4; i++) {
						SMSCode += random.nextInt(10);
					}
					new SendSMSTask().execute();
				}
				break;

			case R.id.btn_register:
				if (TextUtils.isEmpty(etCellphone.getText().toString())) {
					T.showShort(activity, R.string.please_fill_cellphone);
				} else if (!Tools.isMobileNO(etCellphone.getText().toString())) {
					T.showShort(activity, R.string.cellphone_error);
				} else if (System.currentTimeMillis() - sendTime > DURATION_TIME) {
					T.showShort(activity, R.string.sms_code_expire);
				} else if (!SMSCode.equals(etSMSCode.getText().toString())
						|| !etCellphone.getText().toString().equals(SMSCellphone)) {
					T.showShort(activity, R.string.sms_code_error);
				} else if (isCheckedAgency && spAgency.getSelectedItemPosition() < 0) {
					T.showShort(activity, R.string.load_organization_failed);
				} else {
					new RegisterTask().execute();
				}
				break;
			}
		}
	};
	
	// 代理商checkbox check状态改变
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getId() == R.id.cb_agency_recommended) {
				isCheckedAgency = isChecked;
				if (isChecked) {
					spAgency.setVisibility(View.VISIBLE);
					// 请求代理商数据
					if (orgList == null) {
						new OrganizationTask().execute();
					}
				} else {
					spAgency.setVisibility(View.GONE);
				}
			}
		}
	};
	
	// 注册
	private class RegisterTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Local outcome codes passed from doInBackground to onPostExecute; they are not the
		 * server's result values.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int REGISTERED = 2;
		private final int NO_NETWORKS_FOUND = 3;
		
		private String password, cellphone;
		private Dialog dialog;
		private int orgid;
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_register);
			dialog.show();
			cellphone = etCellphone.getText().toString();
			// The spinner and orgList are read here on the UI thread, before the background call.
			// Spinner positions line up with orgList indices because the labels are built from
			// orgList in the same order.
			if (isCheckedAgency) {
				orgid = orgList.get(spAgency.getSelectedItemPosition()).getResid();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);

			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			// Values are positional and must match the names array: tel first, then organization,
			// which is null when no agency is chosen.
			ArrayList<Object> value = new ArrayList<Object>();
			String method = "UserRegister";
			value.add(cellphone);
			if (isCheckedAgency) {
				value.add(orgid);
			} else {
				value.add(null);
			}
			
			String result = GsoapUtils.call(activity, method, 
					new String[]{"tel", "organization"}, value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			} else {
				// the response carries the password, so it is not logged
				L.i(TAG, method + " responded.");
				try {
					JSONObject jsonResult = new JSONObject(result);
					int res = jsonResult.optInt("result");
					if (res == 0) {
						password = jsonResult.optString("pwd");
					} else if (res == 100) {
						// operation failed
						return FAILUER;
					} else if (res == 101) {
						// cellphone has registered.
						return REGISTERED;
					} else {
						return FAILUER;
					}
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
					return FAILUER;
				}
			}
			
			// Reached only after result 0, once password has been taken from "pwd".
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog is closed before any outcome is shown.
			dialog.dismiss();
			if (result == SUCCESS) {
				String cellphoneLabel = activity.getString(R.string.common_cellphone);
				String passwordLabel = activity.getString(R.string.common_password);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.register_success);
				builder.setMessage(cellphoneLabel + "：" + cellphone + "\n" + passwordLabel + "：" + password);
				builder.setPositiveButton(R.string.common_login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent data = new Intent();
						data.putExtra("cellphone", cellphone);
						data.putExtra("password", password);
						// Hands the cellphone and password back with result code 0 so the caller
						// can use them to log in. Cancel only closes the dialog and leaves this
						// screen open.
						activity.setResult(0, data);
						activity.finish();
					}
				});
				builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.register_failed);
			} else if (result == REGISTERED) {
				T.showShort(activity, R.string.cellphone_registered);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
	/**
	 * 获取代理商列表，解析JSON为Resource列表
	 */
	private class OrganizationTask extends AsyncTask<String, Integer, Integer> {
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int NO_NETWORKS_FOUND = 2;

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);

			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			ArrayList<Object> value = new ArrayList<Object>();

			String method = "getOrganizationList";
			// getOrganizationList takes no parameters, so both the names array and the value list
			// are empty.
			String result = GsoapUtils.call(activity, method, new String[] {}, value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, method + " " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					int res = jsonResult.optInt("result");
					if (res == 0) {
						// The list is created lazily and items are appended to it. Each item's
						// "id" becomes its resid and "organization" becomes its label.
						if (orgList == null) {
							orgList = new ArrayList<Resource>();
						}

						JSONArray list = jsonResult.optJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							Resource org = new Resource();
							JSONObject item = list.optJSONObject(i);
							org.setResid(item.optInt("id"));
							org.setLabel(item.optString("organization"));

							orgList.add(org);
						}
					} 
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
					return FAILUER;
				}
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == SUCCESS) {
				L.d(TAG, "load organization success.");
				// If an adapter already exists, its label list is refilled in place and the
				// spinner is notified. On the first load, the adapter is created over a new label
				// list.
				if (orgAdapter != null) {
					orgLabels.clear();
					for (Resource org : orgList) {
						orgLabels.add(org.getLabel());
					}
					orgAdapter.notifyDataSetChanged();
				} else if (orgList != null) {
					orgLabels = new ArrayList<String>();
					for (Resource org : orgList) {
						orgLabels.add(org.getLabel());
					}
					orgAdapter = new ArrayAdapter<String>(activity, 
							android.R.layout.simple_spinner_dropdown_item, orgLabels);
					spAgency.setAdapter(orgAdapter);
				}
				
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.load_organization_failed);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
	
	
	private class SendSMSTask extends AsyncTask<String, Integer, Integer> {
		private final int SEND_SMS_SUCCESS = 0;
		private final int SEND_SMS_FAILUER = 1;
		private final int NO_NETWORKS_FOUND = 2;
		
		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} else {
				try {
					// Only UnsupportedEncodingException is caught here, and it falls through to
					// the failure code.
					HttpPost.sendSMS(etCellphone.getText().toString(), SMSCode);
					return SEND_SMS_SUCCESS;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return SEND_SMS_FAILUER;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Stamps the send time only on success, so the 10-minute window starts when the send
			// completes.
			sendTime = result == SEND_SMS_SUCCESS ? System.currentTimeMillis() : 0;
			if (result == SEND_SMS_SUCCESS) {
				T.showShort(activity, R.string.sms_code_send_success);
				// Starts a 60-second resend countdown that ticks once per second.
				new TimeCount(60000, 1000).start();
			} else if (result == SEND_SMS_FAILUER) {
				T.showShort(activity, R.string.sms_code_send_failure);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
	
	// 重新发送验证码倒计时
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick keeps the button unclickable and shows the remaining whole seconds, e.g.
			// 45000 ms shows 45. onFinish re-enables the button.
			btnSendSMSCode.setClickable(false);
			btnSendSMSCode.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			btnSendSMSCode.setClickable(true);
			btnSendSMSCode.setText(R.string.sms_code_resend);
		}
	}
}
