/*
 * Lets a user submit written reasons for rejecting an order. It expects an Order in the "order"
 * extra. Submitting non-empty reasons runs UpdateOrderStatusTask with current status 1 and next
 * status 0, which calls the updateOrderStatus SOAP method with the saved login token, role 0, the
 * order id and the reasons as the remark. On success, a dialog's back button closes the screen;
 * other outcomes show a toast.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Order;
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

public class RejectOrderActivity extends Activity {
	private final String TAG = "RejectOrderActivity";
	private Activity activity;
	
	private Button btnSubmit;
	private EditText etContent;
	
	private UserLogin userLogin;
	private Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reject_order);
        
        initVariabel();
        initView();
        setListener();
        bindData();
	}

	private void initVariabel() {
		activity = RejectOrderActivity.this;
		userLogin = App.getInstance().getUserLogin(this);
		order = (Order)getIntent().getSerializableExtra("order");
		// finish() only schedules the close, so onCreate still goes on to initView, setListener
		// and bindData.
		if (order == null) {
			finish();
		}
	}

	private void initView() {
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		etContent = (EditText)findViewById(R.id.et_rejection_reasons);
		
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.rejection_reasons);
	}

	private void setListener() {
		btnSubmit.setOnClickListener(onClickListener);
	}

	private void bindData() {

	}
	
	/**
	 * The dialog's only button closes both the dialog and this activity, returning to the previous
	 * screen.
	 */
	private void showSuccessDialog(int msgid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msgid);
		builder.setNegativeButton(R.string.common_back, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}
	
private class UpdateOrderStatusTask extends AsyncTask<Integer, Integer, Integer> {
	private Dialog dialog;
	private String reasons;
	
	/**
	 * Local outcome codes. doInBackground maps server results 0, 104, 100, 105, 106 and 107 onto
	 * them.
	 */
	private final int SUCCESS = 0;
	private final int FAILUER = 1;
	private final int TOKEN_ERROR = 2;
	private final int NO_NETWORKS_FOUND = 3;
	private final int PARAM_ERROR = 4;
	private final int NO_TRANSLATOR = 5;
	private final int LOWER_BALANCE = 6;
	private final int NO_TRANSLATION_DOC = 7;
	
	@Override
	protected void onPreExecute() {
		dialog = DialogUtils.createLoadingDialog(activity, 
				R.string.common_on_submit);
		dialog.show();
		// The reasons are read from the EditText on the UI thread before the background call uses
		// them.
		reasons = etContent.getText().toString();
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		NetUtils netUtils = new NetUtils(activity);
		if (!netUtils.isConnectingToInternet()) {
			return NO_NETWORKS_FOUND;
		}
		ArrayList<Object> value = new ArrayList<Object>();
		// Expects the current status in params[0] and the next status in params[1]; fewer than two
		// parameters gives PARAM_ERROR, which shows the same toast as a failure.
		if (params.length < 2) {
			return PARAM_ERROR;
		}
		String method = "updateOrderStatus";
		value.clear();
		// Values are positional and must match the names array: token, role, orderid,
		// currentstatus, nextstatus, remark.
		value.add(userLogin.getToken());
		// role
		value.add(0);
		value.add(order.getId());
		value.add(params[0]);
		value.add(params[1]);
		value.add(reasons);
		
		String result = GsoapUtils.call(activity, method, 
				new String[]{"token", "role", "orderid", "currentstatus", "nextstatus", "remark"}, value);
		if (TextUtils.isEmpty(result)) {
			L.d(TAG, method + " failed.");
			return FAILUER;
		} else {
			L.i(TAG, method + " " +  result);
			try {
				// Any result value not listed below falls through to FAILUER after the try block.
				int res = new JSONObject(result).optInt("result");
				if (res == 0) {
					// success
					return SUCCESS;
				} else if (res == 104) {
					// token is invalidate
					return TOKEN_ERROR;
				}  else if (res == 100) {
					// operation failed
					return FAILUER;
				} else if (res == 105) {
					// no translator
					return NO_TRANSLATOR;
				} else if (res == 106) {
					// lower balance
					return LOWER_BALANCE;
				} else if (res == 107) {
					// no translation doc
					return NO_TRANSLATION_DOC;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
		}
		return FAILUER;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The loading dialog opened in onPreExecute is closed before any outcome is shown.
		dialog.dismiss();
		if (result == SUCCESS) {
			showSuccessDialog(R.string.submit_success);
		} else if (result == FAILUER || result == PARAM_ERROR) {
			T.showShort(activity, R.string.operation_failed);
		} else if (result == TOKEN_ERROR) {
			T.showShort(activity, R.string.token_error);
		} else if (result == NO_NETWORKS_FOUND) {
			T.showShort(activity, R.string.no_network);
		}
	}
	
}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_submit: // 确认
				// Only an exactly empty string is rejected, so reasons made of spaces are still
				// submitted.
				if(etContent.getText().toString().equals("")){
					T.showShort(activity, R.string.please_fill_your_reasons);
					return;
				}
				// current status, next status
				new UpdateOrderStatusTask().execute(1, 0);
				break;
			}
		}
	};

}
