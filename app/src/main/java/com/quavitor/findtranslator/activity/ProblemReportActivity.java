/*
 * Submits a feedback text with the user's token through the "submitFeedback" service call. onClick
 * starts FeedbackTask only when the text field is not empty. The task runs the call off the UI
 * thread and maps the JSON "result" code to a local outcome. onPostExecute then shows either a
 * dialog, whose Back button closes the screen, or a failure toast. userLogin is read once in
 * initVariabel and supplies the token.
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

public class ProblemReportActivity extends Activity {
	
	private final String TAG = "ProblemReportActivity";
	
	private Activity activity;
	
	private UserLogin userLogin;
	
	private Button btnConfirm;
	private EditText etContent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_problem_report);
		
		initVariabel();
		initView();
		setListener();
		bindData();
	}

	private void initVariabel() {
		activity = this;
		
		userLogin = App.getInstance().getUserLogin(this);
	}
	
	private void initView() {
		btnConfirm = (Button) findViewById(R.id.btn_problem_report);
		etContent = (EditText) findViewById(R.id.et_problem_report);
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.problem_report);
	}

	private void setListener() {
		btnConfirm.setOnClickListener(onClickListener);
	}

	private void bindData() {
		
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_problem_report:
				// Only an exactly empty string is refused; text of spaces alone is still
				// submitted.
				if (etContent.getText().toString().equals("")) {
					T.showShort(activity, R.string.please_fill_your_problem);
				} else {
					new FeedbackTask().execute();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Only the success path uses this dialog; its single button dismisses it and finishes the
	 * activity.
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
	
	/********************************************************
	* 描述：在线反馈
	********************************************************/
	private class FeedbackTask extends AsyncTask<String, Integer, Integer> {
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		
		private Dialog loading;
		private String content;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The text is captured on the UI thread before the worker thread runs, so
			// doInBackground never reads the view.
			content = etContent.getText().toString();
			loading = DialogUtils.createLoadingDialog(activity, getResources().getString(R.string.common_on_submit));
			loading.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int resultCode;
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				resultCode = NO_NETWORKS_FOUND;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				String method = "submitFeedback";
				value.add(userLogin.getToken());
				value.add(content);
				
				// Names pair with the value list by position: token, then the feedback text.
				String[] parameters = { "token", "feedback" };
				String result = GsoapUtils.call(activity, method, parameters, value);
				// A null or empty reply is treated as failure without parsing.
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					resultCode = FAILUER;
				} else {
					L.i(TAG, method + " " + result);
					try {
						JSONObject jsons = new JSONObject(result);
						// optInt yields 0 when "result" is absent or not numeric, which this code
						// treats as success. 104 maps to TOKEN_ERROR; every other code maps to
						// failure.
						int code = jsons.optInt("result");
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
			// TOKEN_ERROR falls to the last branch and shows the same failure toast.
			loading.dismiss();
			if (result == SUCCESS) {
				showSuccessDialog(R.string.problem_submit_success);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.problem_submit_failed);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.problem_submit_failed);
			}
		}
	}
	
}
