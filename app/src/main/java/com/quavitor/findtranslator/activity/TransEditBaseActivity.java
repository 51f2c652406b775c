/*
 * Lets the user edit an existing order's demand and send the changes to the server. The order and
 * an optional user arrive as intent extras in onCreate. initVariable, initView, setListeners and
 * bindData must run in that order, because each reads fields the one before it sets. Language
 * pickers and the translator search report back through onActivityResult, which writes into the
 * order and the top list. The header submit checks the price and number, then starts
 * UpdateOrderTask, which copies the form into the order, calls updateOrderDetail and closes the
 * screen on success.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translator Base Activity.
 */
public class TransEditBaseActivity extends Activity {
	protected String TAG = "TransEditBaseActivity";

	/**
	 * Stays null until initVariable runs. HeaderView, the adapter, dialogs and toasts all take it
	 * as their context.
	 */
	protected Activity activity;
	protected UserLogin userLogin;
	protected User user;
	/**
	 * Null when the "order" extra is missing. bindData skips filling the form in that case.
	 */
	protected Order order;
	/**
	 * Written only after a successful reply, from the server's "orderid" field.
	 */
	protected String orderId;

	/**
	 * Row 0 shows the source language and row 1 the destination, because onActivityResult writes
	 * to those two positions by index.
	 */
	protected List<ListItem> topItemList;
	protected TextItemAdapter topItemAdapter;

	private HeaderView header;
	protected LinearLayout linDemand;
	protected ListView lvTopItem;
	protected Button btnSpecify;
	protected TextView tvNickname;

	protected FrameLayout flLevel;

	protected EditText etPrice;
	protected EditText etNumber;
	protected EditText etDeadline;
	protected EditText etOther;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		order = (Order) getIntent().getSerializableExtra("order");
		user = (User) getIntent().getSerializableExtra("user");
	}

	public int number;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing Intent or a non-OK result, such as the user backing out, leaves the order
		// unchanged.
		if (null == data) {
			return;
		}
		if (Activity.RESULT_OK != resultCode) {
			return;
		}
		L.e("TransEditBaseActivity", "requestCode:" + requestCode);
		switch (requestCode) {
		case 0: // source lanuage
			// A result without an "id" extra stores -1, which i2s later turns into null in the
			// request.
			order.setSrcLang(data.getIntExtra("id", -1));
			topItemList.get(0).setContent(Tools.getLanguage(order.getSrcLang()));
			// Choosing a source other than 61 forces the destination to 61. For example, picking 5
			// gives the pair 5 to 61. Picking 61 itself leaves the destination as it was.
			if (61 != order.getSrcLang()) {
				order.setDesLang(61);
				topItemList.get(1).setContent(Tools.getLanguage(order.getDesLang()));
			}
			topItemAdapter.notifyDataSetChanged();
			break;
		case 1: // destination lanuage.
			order.setDesLang(data.getIntExtra("id", -1));
			topItemList.get(1).setContent(Tools.getLanguage(order.getDesLang()));
			// This mirrors case 0: a destination other than 61 resets the source to 61.
			if (61 != order.getDesLang()) {
				order.setSrcLang(61);
				topItemList.get(0).setContent(Tools.getLanguage(order.getSrcLang()));
			}
			topItemAdapter.notifyDataSetChanged();
			break;
		// This is the request code the specify button passes to SearchTranslatorActivity.
		case 24: // translator specify.
			// The field is replaced even by null, but the nickname and the order's translator id
			// change only when a user came back.
			user = (User) data.getSerializableExtra("user");
			if (null != user) {
				tvNickname.setText(user.getNickname());
				order.setTranslatorid(user.getTranslatorid());
			}
			break;
		}

	}

	/**
	 * The adapter is built here over the empty list, so bindData can attach it before any rows are
	 * added.
	 */
	protected void initVariable() {
		activity = this;
		userLogin = App.getInstance().getUserLogin(activity);
		topItemList = new ArrayList<ListItem>();
		topItemAdapter = new TextItemAdapter(activity, topItemList);
	}

	/**
	 * Needs the content view already set. Every view except the header is looked up inside the
	 * id_edit_content container.
	 */
	protected void initView() {
		header = new HeaderView(activity, findViewById(R.id.id_header_title), R.string.edit_demand, R.string.common_finish);
		linDemand = (LinearLayout) findViewById(R.id.id_edit_content);
		lvTopItem = (ListView) linDemand.findViewById(R.id.lv_demand_top);
		btnSpecify = (Button) linDemand.findViewById(R.id.btn_specify_translator);
		tvNickname = (TextView) linDemand.findViewById(R.id.tv_specify);
		flLevel = (FrameLayout) linDemand.findViewById(R.id.fl_translator_level);
		etPrice = (EditText) linDemand.findViewById(R.id.et_offer_price);
		etNumber = (EditText) linDemand.findViewById(R.id.et_number);
		etDeadline = (EditText) linDemand.findViewById(R.id.et_deadline);
		etOther = (EditText) linDemand.findViewById(R.id.et_other);
	}

	/**
	 * Must follow initView, because the header, button and deadline field are dereferenced here.
	 */
	protected void setListeners() {
		// header sumbitting
		header.setOnHeaderSubmit(onHeaderSubmit);

		// button for setting translator specifically.
		btnSpecify.setOnClickListener(onClickListener);

		// the deadline of order.
		etDeadline.setOnTouchListener(onTouchListener);
	}

	protected void bindData() {
		// The translator level frame is always hidden on this screen. etNumber is not filled here,
		// only read on submit.
		flLevel.setVisibility(View.GONE);
		lvTopItem.setAdapter(topItemAdapter);
		if (null != user) {
			tvNickname.setText(user.getNickname());
		}
		if (null != order) {
			L.d(TAG, "order != null");
			// Shows the price with two decimals and a point in any locale, e.g. 12.5 becomes "12.50".
			etPrice.setText(String.format(Locale.CHINA, "%.2f", order.getPrice()));
			etDeadline.setText(order.getDeadline());
			etOther.setText(order.getRemark());
		}
	}

	/**
	 * Overloads the inherited startActivity. The code is also put in a "requestCode" extra, so the
	 * target can read it, and the same value comes back to onActivityResult.
	 */
	protected void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, requestCode);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_specify_translator:
				startActivity(SearchTranslatorActivity.class, 24);
				break;
			default:
				break;
			}
		}
	};

	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {

		@Override
		public void onSumit(View v) {
			// if price string isn't a double type,it will be blocked at out of price toast.
			if (!Tools.isRightDouble(etPrice.getText().toString())) {
				T.showShort(activity, R.string.out_of_price);
				return;
			}
			// if the words of document or the days of cooperation exceed the double type.
			if (1 != order.getType() && !Tools.isRightDouble(etNumber.getText().toString())) {
				if (0 == order.getType()) {
					T.showShort(activity, R.string.out_of_word_number);
				} else {
					T.showShort(activity, R.string.out_of_day_number);
				}
				return;
			}
			// Only validation runs here; onPreExecute copies the field values into the order on
			// the UI thread.
			new UpdateOrderTask().execute();
		}

	};

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The dialog opens on the press of the deadline field, and a release triggers
			// performClick. Returning false lets the EditText keep handling the events itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.et_deadline) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				View view = View.inflate(activity, R.layout.dialog_datetime, null);
				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datetime_date_picker);
				final TimePicker timePicker = (TimePicker) view.findViewById(R.id.datetime_time_picker);
				// hide the calendar view of the date picker.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setCalendarViewShown(false);
				}
				builder.setView(view);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Calendar cal = Calendar.getInstance();
				// If the field is empty or does not match "yyyy-MM-dd HH:mm:ss", parse throws and
				// cal keeps the current time, so the pickers open at now.
				try {
					cal.setTimeInMillis(sdf.parse(etDeadline.getText().toString()).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Both pickers are set from the field.
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

				// The touch is passed to the EditText while its input type is TYPE_NULL, so the
				// field gets focus without raising the keyboard. The cursor is then moved to the
				// end.
				int inType = etDeadline.getInputType(); // backup the input type
				etDeadline.setInputType(InputType.TYPE_NULL); // disable soft
																// input
				etDeadline.onTouchEvent(event); // call native handler
				etDeadline.setInputType(inType); // restore input type
				etDeadline.setSelection(etDeadline.getText().length()); // call
																		// second
																		// handler

				builder.setTitle(R.string.select_date_time);

				// Seconds are always written as 00. The output matches the pattern parsed above,
				// so reopening the dialog restores the picked values.
				builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// date and time.
						// DatePicker months are zero-based, so 1 is added. A picked month index of
						// 0 is written as "01".
						etDeadline.setText(String.format("%d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute()));
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			return false;
		}
	};

	/**
	 * Linear search of the app's language list by exact label. Null, an empty string or an unknown
	 * label all give -1.
	 */
	protected int getLanguageId(String language) {
		if (TextUtils.isEmpty(language)) {
			return -1;
		}
		for (Resource resource : App.getInstance().getLanguageList()) {
			if (language.equals(resource.getLabel())) {
				return resource.getResid();
			}
		}
		return -1;
	}

	/**
	 * -1 is used as "not set" and becomes null in the request instead of "-1"; 0 becomes "0".
	 */
	protected String i2s(int id) {
		return (id == -1) ? null : String.valueOf(id);
	}

	/**
	 * Joins the names with commas and no trailing comma, so names a and b give "a,b". A null or
	 * empty list gives "".
	 */
	private String getDoctStr(List<Document> docList) {
		if ((null != docList) && (docList.size() > 0)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < docList.size(); i++) {
				sb.append(docList.get(i).getName());
				if (i != (docList.size() - 1)) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Submit the info of order asynchronously.
	 */
	protected class UpdateOrderTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Outcome codes passed from doInBackground to onPostExecute.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private Dialog dialog;

		protected UpdateOrderTask() {
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the views are read here rather than in doInBackground.
			// Text that fails isRightDouble leaves the order's previous price or number in place.
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
			dialog.show();
			if (Tools.isRightDouble(etPrice.getText().toString())) {
				order.setPrice(Double.parseDouble(etPrice.getText().toString()));
			}
			if (Tools.isRightDouble(etNumber.getText().toString())) {
				order.setNumber(Double.parseDouble(etNumber.getText().toString()));
			}
			order.setDeadline(etDeadline.getText().toString());
			order.setRemark(etOther.getText().toString());
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Without a connection the task returns before building any request.
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			// The values must line up one-to-one, in the same order, with the 19 parameter names
			// passed to GsoapUtils.call below.
			ArrayList<Object> value = new ArrayList<Object>();
			String method = "updateOrderDetail";
			value.add(userLogin.getToken());
			// The role parameter is always sent as 0.
			value.add(0);
			value.add(order.getId());
			value.add(i2s(order.getSrcLang()));
			value.add(i2s(order.getDesLang()));
			value.add(order.getTranslatorid());
			// String.valueOf gives the raw double, so 12.5 is sent as "12.5", not "12.50".
			value.add(String.valueOf(order.getPrice()));
			value.add(String.valueOf(order.getNumber()));
			value.add(order.getDeadline());
			value.add(i2s(order.getIndustry()));
			value.add(order.getPurpose());
			value.add(getDoctStr(order.getSrcDoc()));
			value.add(getDoctStr(order.getDesDoc()));
			value.add(order.getRemark());
			value.add(i2s(order.getStarLevel()));
			value.add(i2s(order.getTranslationQuality()));
			value.add(i2s(order.getServiceAttitude()));
			value.add(i2s(order.getTimely()));
			value.add(order.getEvaluation());
			String result = GsoapUtils.call(activity, method, new String[] { 
					"token", "role", "orderid", 
					"srclang", "deslang", "translatorid", 
					"price", "number", "deadline", 
					"industry", "purpose", "srcdoc", "desdoc", 
					"remark", "starlevel", "translationquality", 
					"serviceattitude", "timely", "evaluation" }, value
					);
			// A null or empty reply counts as failure.
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, method + " " + result);
			}
			try {
				JSONObject jsonResult = new JSONObject(result);
				// optInt gives 0 when "result" is missing, so a reply without it counts as
				// success. 104 maps to a token error and any other nonzero value to failure.
				int res = jsonResult.optInt("result");
				if (res != 0) {
					if (104 == res) {
						return TOKEN_ERROR; // The token is error.
					} else {
						return FAILUER;
					}
				}
				orderId = jsonResult.optString("orderid");
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog closes for every outcome. Only success finishes the activity; the
			// other outcomes keep the form open so the user can submit again.
			dialog.dismiss();
			if (result == SUCCESS) {
				T.showShort(activity, R.string.submit_success);
				finish();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.submit_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.submit_failed);
			}
		}

	}

}
