/*
 * Shows the outcome of the translator application review and lets the user apply again. onCreate
 * reads the stored login, wires the header's submit button to ApplyForTranslatorActivity and
 * starts GetCheckResultTask. The task calls the getCheckResult web method with the login token off
 * the main thread and keeps the parsed checkresult and description in its own fields.
 * onPostExecute then runs on the main thread and turns them into the body text, or shows a toast
 * for token, network or other failures.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFailedActivity extends Activity{
	private final String TAG = "ApplyFailedActivity";
	
	private HeaderView header;
	private TextView tvBody;
	private UserLogin userLogin;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_failed);
		
		activity = this;
		// This must be set before the task starts, because doInBackground reads its token.
		userLogin = App.getInstance().getUserLogin(activity);
		
		// The header's submit button reopens the application screen, and this screen stays on the
		// back stack.
		header = new HeaderView(this, findViewById(R.id.id_header_title), R.string.apply_failed, R.string.apply_again);
		tvBody = (TextView) findViewById(R.id.tv_notice_body);
		
		header.setOnHeaderSubmit(onHeaderSubmit);
		
		// Loads the review outcome as soon as the screen opens.
		new GetCheckResultTask().execute();
	}
	
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		@Override
		public void onSumit(View v) {
			Intent intent = new Intent(ApplyFailedActivity.this, ApplyForTranslatorActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * doInBackground returns one of these local codes, and onPostExecute branches on it. The
	 * dialog and parsed fields belong to this one task run.
	 */
	private class GetCheckResultTask extends AsyncTask<String, Integer, Integer> {
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private Dialog dialog;
		/**
		 * This is set only when the server result is 0, and it is read only on SUCCESS.
		 */
		private int checkResult;
		private String description;
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// The connectivity check comes first, so no web call is made while offline.
			NetUtils netUtils = new NetUtils(activity);
			if(!netUtils.isConnectingToInternet()){
				return NO_NETWORKS_FOUND;
			}
			
			List<Object> value = new ArrayList<>();
			String method = "getCheckResult";
			
			value.add(userLogin.getToken());
			// Requests the result of the translator application check.
			value.add("apply");
			String result = GsoapUtils.call(activity, method, new String[]{"token", "checktype"}, value);

			// A null or empty reply from GsoapUtils.call counts as failure before any JSON
			// parsing.
			if(TextUtils.isEmpty(result)){
				L.d(TAG, method + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, method + " " + result);
			
			//数据加载完成
			try {
				JSONObject jsonResult = new JSONObject(result);
				int res = jsonResult.optInt("result");
				// Any result code other than 0 or 104 is treated as failure.
				if(res == 0){
					// optInt gives 0 when checkresult is absent, which selects the description
					// branch. optString then gives "" if description is also absent, so the body
					// would be blank.
					checkResult = jsonResult.optInt("checkresult");
					description = jsonResult.optString("description");
				} else if(104 == res){
					return TOKEN_ERROR;
				}else{
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
			// Only reached when the result code was 0, because every other path has already
			// returned.
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed on every outcome, including failures.
			dialog.dismiss();
			
			if(result == SUCCESS){
				// -1 means still under review, 0 shows the server's description text, and 1 means
				// approved. Unknown values fall back to the under-review text.
				switch (checkResult) {
				case -1:
					tvBody.setText(R.string.hint_checking);
					break;
				case 0:
					tvBody.setText(description);
					break;
				case 1:
					tvBody.setText(R.string.hint_apply_success);
					break;
				default:
					tvBody.setText(R.string.hint_checking);
					break;
				}
			}else if(result == TOKEN_ERROR){
				T.showShort(activity, R.string.token_error);
			}else if(result == NO_NETWORKS_FOUND){
				T.showShort(activity, R.string.no_network);
			}else{
				// This covers FAILUER, which means an empty reply, a JSON error or an unknown
				// result code.
				T.showShort(activity, R.string.load_data_failed);
			}
		}
	}
}
