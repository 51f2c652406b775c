/*
 * Collects a complaint about one order and sends it to a remote service. onCreate reads the order
 * and the logged-in user, builds a three-row list of quality, service and timeliness ratings, and
 * ends the activity if the intent carried no order. Tapping a row opens SelectListActivity with
 * request code 7, 8 or 9, and onActivityResult stores the returned "id" in the matching field and
 * row text. The header's submit button runs AddComplaintTask, which reads the rating bar and free
 * text on the UI thread, sends all values in the background and reports the outcome as a toast.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintActivity extends Activity {

	private final String TAG = "ComplaintActivity";
	
	private Activity activity;
	private UserLogin userLogin;
	private Order order;
	
	private HeaderView header;
	private TextView tvOrderId;
	private TextView tvOrderType;
	private LinearLayout llEditContent;

	private RatingBar rbStarLevelEdit;
	private ListView lvOrderComments;
	private TextItemAdapter itemAdapter;
	private List<ListItem> itemList;
	private CheckBox cbSwitchComments;
	private EditText etOther; //其他意见

	/**
	 * These four values are what gets submitted; the last three also drive the list rows' text, so
	 * each must be changed together with its itemList entry.
	 */
	private int starLevel; //星级
	private int quality;
	private int service;
	private int timely;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint);
		
		initVariable();
		initView();
		setListeners();
		bindData();
		
		// bindData already skips the order fields when order is null, so the whole setup runs
		// before finish() ends the activity.
		if (order == null) {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled selection keeps the previous value and row
		// text. The request code picks both field and row: 7 is quality/row 0, 8 is service/row 1,
		// 9 is timely/row 2, matching the codes sent by onItemClickListener.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 7:
				// With no "id" extra the field becomes -1, and that value is both shown through
				// Tools.getEvaluation and later submitted.
				quality = data.getIntExtra("id", -1);
				itemList.get(0).setContent(Tools.getEvaluation(quality));
				// The item object is changed in place, so the adapter must be told to redraw or
				// the old text stays on screen.
				itemAdapter.notifyDataSetChanged();
				break;

			case 8:
				service = data.getIntExtra("id", -1);
				itemList.get(1).setContent(Tools.getEvaluation(service));
				itemAdapter.notifyDataSetChanged();
				break;

			case 9:
				timely = data.getIntExtra("id", -1);
				itemList.get(2).setContent(Tools.getEvaluation(timely));
				itemAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	}
	
	private void initVariable() {
		activity = this;
		
		// These defaults must be set before initListItem below, because it reads quality, service
		// and timely to fill the initial rows. starLevel is replaced by the rating bar value at
		// submit time.
		starLevel = 8;
		quality = 2;
		service = 2;
		timely = 2;
		
		itemList = new ArrayList<ListItem>();
		// The adapter receives the same list object, so later setContent calls on itemList entries
		// show up in the ListView.
		itemAdapter = new TextItemAdapter(this, initListItem(itemList));
		order = (Order) getIntent().getSerializableExtra("order");

		// Read once here; its token is what AddComplaintTask sends.
		userLogin = App.getInstance().getUserLogin(this);
	}

	private void initView() {
		header = new HeaderView(activity, findViewById(R.id.id_header_title),
				R.string.common_complaint, R.string.common_submit);

		tvOrderId = (TextView) findViewById(R.id.tv_order_id);

		tvOrderType = (TextView) findViewById(R.id.tv_order_type);
		llEditContent = (LinearLayout) findViewById(R.id.id_edit_content);
		// These widgets are looked up inside the edit-content layout rather than the whole window.
		rbStarLevelEdit = (RatingBar) llEditContent.findViewById(R.id.rb_star_level);
		lvOrderComments = (ListView) llEditContent.findViewById(R.id.lv_order_comments);
		cbSwitchComments = (CheckBox) llEditContent.findViewById(R.id.cb_switch_comments);
		etOther = (EditText) llEditContent.findViewById(R.id.et_other);
	}
	
	private void setListeners() {
		lvOrderComments.setOnItemClickListener(onItemClickListener);
		
		header.setOnHeaderSubmit(onHeaderSubmit);
	}
	
	private void bindData() {
		// The comments switch is hidden on this screen.
		cbSwitchComments.setVisibility(View.GONE);
		if (order != null) {
			tvOrderId.setText(order.getId());
			tvOrderType.setText(Tools.getOrderType(order.getType()));
		}
		lvOrderComments.setAdapter(itemAdapter);
	}
	
	
	/**
	 * Rows are appended in a fixed order (quality, service attitude, deadline); onActivityResult
	 * and onItemClickListener depend on these positions 0, 1 and 2.
	 */
	private List<ListItem> initListItem(List<ListItem> itemList) {
		ListItem item;
		
		item = new ListItem();
		item.setLabel(getString(R.string.translation_quality));
		item.setContent(Tools.getEvaluation(quality));
		itemList.add(item);

		item = new ListItem();
		item.setLabel(getString(R.string.service_attitude));
		item.setContent(Tools.getEvaluation(service));
		itemList.add(item);

		item = new ListItem();
		item.setLabel(getString(R.string.deadline));
		item.setContent(Tools.getEvaluation(timely));
		itemList.add(item);

		return itemList;
	}
	
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {

		@Override
		public void onSumit(View view) {
			// A new task is created per tap because an AsyncTask instance can be executed only
			// once.
			new AddComplaintTask().execute();
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions 0 to 2 map to request codes 7 to 9, passed both as the "requestCode" extra
			// and as the result code; any other position does nothing.
			if (parent.getId() == R.id.lv_order_comments) {
				Intent selectIntent = new Intent(ComplaintActivity.this, SelectListActivity.class);
				switch (position) {
				case 0:
					selectIntent.putExtra("requestCode", 7);
					startActivityForResult(selectIntent, 7);
					break;

				case 1:
					selectIntent.putExtra("requestCode", 8);
					startActivityForResult(selectIntent, 8);
					break;

				case 2:
					selectIntent.putExtra("requestCode", 9);
					startActivityForResult(selectIntent, 9);
					break;

				default:
					break;
				}
			}
		}
	};
	
	
	/**
	 * Its integer constants are the outcomes doInBackground returns and onPostExecute turns into
	 * toasts.
	 */
	private class AddComplaintTask extends AsyncTask<String, Integer, Integer> {
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		
		private Dialog dialog;
		private String evaluation;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = DialogUtils.createLoadingDialog(activity,
					R.string.common_on_submit);
			dialog.show();
			
			// Widgets are read here because onPreExecute runs on the UI thread; doInBackground
			// uses only the copied values. getRating returns a float, so a 3.5-star rating is sent
			// as 3.
			starLevel = (int) rbStarLevelEdit.getRating();
			evaluation = etOther.getText().toString();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			// Without a connection no request is made.
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}

			String method = "addOrderComplaint";
			// Keys and values are matched by position, so a new parameter has to go at the same
			// index in both.
			String[] argsKey = { "token", "orderid", "starlevel", "translationquality", "serviceattitude", "timely", "evaluation" };
			ArrayList<Object> argsVal = new ArrayList<Object>();
			argsVal.add(userLogin.getToken());
			argsVal.add(order.getId());
			argsVal.add(starLevel);
			argsVal.add(quality);
			argsVal.add(service);
			argsVal.add(timely);
			argsVal.add(evaluation);
			
			String result = GsoapUtils.call(activity, method, argsKey, argsVal);
			// An empty or null response counts as failure.
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, method + " " + result);
			try {
				JSONObject json = new JSONObject(result);
				// optInt yields 0 when "result" is missing or not a number, so such a response
				// counts as SUCCESS. For example {"result":104} gives TOKEN_ERROR, while
				// {"result":100} or any other nonzero code gives FAILUER.
				int status = json.optInt("result");
				if (status == 0) {
					return SUCCESS;
				} else if (status == 104) {
					return TOKEN_ERROR;
				} else if (status == 100) {
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
			
			return FAILUER;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog is dismissed before any toast, whatever the outcome.
			dialog.dismiss();
			
			if (result == SUCCESS) {
				T.showShort(activity, R.string.submit_success);
				// Only success closes the screen; on any error the entered values stay and the
				// user can submit again.
				ComplaintActivity.this.finish();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.submit_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
}
