/*
 * Shared base for the demand-entry fragments, which build an Order from a form and submit it.
 * Subclasses call initVariable, initView, setListeners and bindData in that order, because each
 * step uses what the one before created: the Order and row list, then the widgets, then the
 * listeners and the adapter. Picker screens report back through onActivityResult, which writes the
 * chosen ids into the shared Order and into the matching top row. Submitting runs paramCheck
 * first. SubmitTask then reads the form on the UI thread, sends a submitOrder call in the
 * background and opens the order detail screen with the returned id.
 */
package com.quavitor.findtranslator.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.OrderDetailActivity;
import com.quavitor.findtranslator.activity.SearchTranslatorActivity;
import com.quavitor.findtranslator.activity.SelectListActivity;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDemandBase extends Fragment {
	/**
	 * Log tag used by SubmitTask; subclasses reassign it in initVariable.
	 */
	protected String TAG = "FragmentDemandBase";
	protected Activity activity;
	
	/**
	 * onActivityResult changes this object and SubmitTask reads it; initVariable replaces it with
	 * a fresh instance each time it runs.
	 */
	protected Order order; // 订单
	/**
	 * Written by SubmitTask.doInBackground from the server reply and read in onPostExecute, which
	 * runs after it on the UI thread.
	 */
	protected String orderId; // 订单ID
	protected UserLogin userLogin;
	
	protected LinearLayout linDemand;
	protected ListView lvTopItem;
	protected EditText etPrice;
	protected EditText etNumber;
	protected Button btnSpecify;
	protected TextView tvNickname;
	protected Button btnLevel;
	protected TextView tvLevel;
	protected EditText etDeadline; // 截止时间
	protected EditText etOther;
	protected Button btnSubmit;
	protected Button btnReleaseDemand;
	
	/**
	 * onActivityResult assumes row 0 is the source language and row 1 the target, so subclasses
	 * must add at least these two rows before any picker result comes back.
	 */
	protected List<ListItem> topItemList;
	protected TextItemAdapter topItemAdapter;
	
	public int number;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result leaves the Order and the rows unchanged.
		if (null == data || resultCode != Activity.RESULT_OK) return;
		
		switch (requestCode) {
		case 0:
			// getIntExtra falls back to -1 when the picker sends no id, and SubmitTask then sends
			// null for that language.
			order.setSrcLang(data.getIntExtra("id", -1));
			topItemList.get(0).setContent(Tools.getLanguage(order.getSrcLang()));
			/**如果源语言不是中文，则目标语言设为中文*/
			if (61 != order.getSrcLang()) {
				order.setDesLang(61);
				topItemList.get(1).setContent(Tools.getLanguage(order.getDesLang())); 
			}
			topItemAdapter.notifyDataSetChanged();
			break;
		case 1:
			order.setDesLang(data.getIntExtra("id", -1));
			topItemList.get(1).setContent(Tools.getLanguage(order.getDesLang()));
			/**如果目标语言不是中文，则源语言设为中文*/
			if (61 != order.getDesLang()) {
				order.setSrcLang(61);
				topItemList.get(0).setContent(Tools.getLanguage(order.getSrcLang()));
			}
			topItemAdapter.notifyDataSetChanged();
			break;
		// Result from SearchTranslatorActivity, which btnSpecify starts; a null user leaves the
		// shown name and the translator id as they were.
		case 24:
			User user = (User) data.getSerializableExtra("user");
			if (null != user) {
				tvNickname.setText(user.getNickname());
				order.setTranslatorid(user.getTranslatorid());
			}
			break;
		default:
				
			break;
		}
	}
	
	/**
	 * Must run before the other init steps, since it creates the Order, the row list and the
	 * adapter they use. It takes element 0 of the app's purpose and industry lists, so both lists
	 * must be non-empty.
	 */
	protected void initVariable() {
		activity = getActivity();
		
		order = new Order();
		order.setSrcLang(61);
		order.setDesLang(46);
		order.setTranslatorLevel(0);
		order.setPurpose(App.getInstance().getPurposeList().get(0).getResid());
		order.setIndustry(App.getInstance().getIndustryList().get(0).getResid());
		
		userLogin = App.getInstance().getUserLogin(activity);
		
		topItemList = new ArrayList<ListItem>();
		topItemAdapter = new TextItemAdapter(activity, topItemList);
	}
	
	/**
	 * The form widgets are looked up inside linDemand, while the two submit buttons are looked up
	 * in the whole view.
	 */
	protected void initView(View view) {

		linDemand = (LinearLayout) view.findViewById(R.id.id_edit_content);
		lvTopItem = (ListView) linDemand.findViewById(R.id.lv_demand_top);
		btnSpecify = (Button) linDemand.findViewById(R.id.btn_specify_translator);
		btnLevel = (Button) linDemand.findViewById(R.id.btn_translator_level);
		tvNickname = (TextView) linDemand.findViewById(R.id.tv_specify);
		tvLevel = (TextView) linDemand.findViewById(R.id.tv_level);
		etPrice = (EditText) linDemand.findViewById(R.id.et_offer_price);
		etNumber = (EditText) linDemand.findViewById(R.id.et_number);
		etDeadline = (EditText) linDemand.findViewById(R.id.et_deadline);
		etOther = (EditText) linDemand.findViewById(R.id.et_other);
		btnSubmit = (Button) view.findViewById(R.id.btn_submit);
		btnReleaseDemand = (Button) view.findViewById(R.id.btn_release_demand);
	}
	
	protected void setListeners() {
		btnSubmit.setOnClickListener(onClickListener);
		btnReleaseDemand.setOnClickListener(onClickListener);
		btnLevel.setOnClickListener(onClickListener);
		btnSpecify.setOnClickListener(onClickListener);
		// Only the deadline field gets a touch listener, and it opens the date/time dialog.
		etDeadline.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Requires initVariable and initView to have run.
	 */
	protected void bindData() {
		
		tvLevel.setText(R.string.common_normal);
		
		lvTopItem.setAdapter(topItemAdapter);
		
		// Presets the deadline to the current time in the pattern the touch listener parses back.
		// Calendar months are zero-based, hence the +1, so month index 0 shows as 01.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%d-%02d-%02d %02d:%02d:%02d", 
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), 
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND)));
		etDeadline.setText(sb);
	}
	
	/**
	 * Used for the picker screens. The request code goes into the intent as the extra requestCode
	 * and into startActivityForResult, so the reply reaches this fragment's onActivityResult under
	 * the same code.
	 */
	protected void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 根据语言标签获取语言id
	 * @param language
	 * @return
	 */
	protected int getLanguageId(String language) {
		// Returns the resid of the first language whose label equals the argument, or -1 for an
		// empty label or when nothing matches.
		int id = -1;
		if (!TextUtils.isEmpty(language)) {
			List<Resource> languageList = App.getInstance().getLanguageList();
			for (Resource r : languageList) {
				if (language.equals(r.getLabel())) {
					id = r.getResid();
					break;
				}
			}
		}
		return id;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Request code 6 (level picker) is handled by subclasses and 24 (translator search) is
			// handled here. Both submit buttons validate first, and action 0 or 1 is sent to the
			// server as the action parameter.
			switch (v.getId()) {
			case R.id.btn_translator_level:
				startActivity(SelectListActivity.class, 6);
				break;
			case R.id.btn_submit:
				if (paramCheck()) new SubmitTask(0).execute();
				break;
			case R.id.btn_release_demand:
				if (paramCheck()) new SubmitTask(1).execute();
				break;
			case R.id.btn_specify_translator:
				startActivity(SearchTranslatorActivity.class, 24);	
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 对输入参数进行检查
	 * @return
	 */
	private boolean paramCheck() {
		
		// The price must always pass isRightDouble. The number field is skipped for type 1; for
		// other types it must pass too and, as days (SubmitTask parses them as an integer), be
		// whole for any type but 0. The toast names the unit: words for type 0, days otherwise.
		if (!Tools.isRightDouble(etPrice.getText().toString())) {
			T.showShort(activity, R.string.out_of_price);
		}
		else if ((1 == order.getType()) 
				|| Tools.isRightDouble(etNumber.getText().toString())
				&& (0 == order.getType() || etNumber.getText().toString().matches("\\d+"))) {
			return true;
		}
		else {
			if (order.getType() == 0) {
				T.showShort(activity, R.string.out_of_word_number);
			} 
			else {
				T.showShort(activity, R.string.out_of_day_number);
			}
		}
		return false;
	}
	
	/**
	 * 需求提交异步任务
	 */
	protected class SubmitTask extends AsyncTask<String, Integer, Integer> {
		
		private final int SUCCESS = 0; // 操作成功
		private final int FAILUER = 1; // 操作失败
		private final int TOKEN_ERROR = 2; // token无效
		private final int NO_NETWORKS_FOUND = 3; // 无网络连接
		
		private Dialog dialog;
		private int action;
		/**
		 * price and number stay 0.0 when their field is empty or cannot be parsed.
		 */
		private double price;
		private double number;
		private String deadline;
		private String remark;
		
		public SubmitTask(int action) {
			this.action = action;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
			dialog.show();
			if (!TextUtils.isEmpty(etPrice.getText().toString())) {
				try {
					price = Double.parseDouble(etPrice.getText().toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					price = 0;
				}
			}
			
			if (!TextUtils.isEmpty(etNumber.getText().toString())) {
				// Type 0 accepts decimals. Other types parse as an integer; paramCheck lets only
				// whole days through.
				if (order.getType() == 0) {
					try {
						number = Double.parseDouble(etNumber.getText().toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
						number = 0;
					}	
				}
				else {
					try {
						// number is a double, so the integer is widened, and 3 days is later sent
						// as "3.0".
						number = Integer.parseInt(etNumber.getText().toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
						number = 0;
					}
				}
				
			}
			deadline = etDeadline.getText().toString();
			remark = etOther.getText().toString();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// Checked first, so an offline device returns NO_NETWORKS_FOUND without calling the
			// service.
			NetUtils net = new NetUtils(activity);
			if (!net.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} 
			
			String method = "submitOrder";
			
			// Values are matched by position to the names passed to GsoapUtils.call, so this order
			// must stay aligned with that array of 14 names.
			ArrayList<Object> value = new ArrayList<Object>();
			value.add(userLogin.getToken());
			value.add(action);
			// -1 counts as not set and is sent as null.
			value.add(order.getType() == -1 ? null : order.getType());
			value.add(order.getSrcLang() == -1 ? null : order.getSrcLang());
			value.add(order.getDesLang() == -1 ? null : order.getDesLang());
			value.add(order.getTranslatorLevel() == -1 ? null : order.getTranslatorLevel());
			value.add(order.getTranslatorid());
			
			// Sent as text through String.valueOf: 12.5 becomes "12.5", and an empty price becomes
			// "0.0".
			value.add(String.valueOf(price));
			value.add(String.valueOf(number));
			value.add(deadline);
			value.add(order.getIndustry());
			value.add(order.getPurpose());
			value.add(getDoctStr(order.getSrcDoc()));
			value.add(remark);
			
			String result = GsoapUtils.call(activity, method, 
					new String[]{"token", "action","type", "srclang", "deslang", 
					"tlevel", "translator", "price", "number", "deadline", "industry", "purpose", "srcdoc", "remark"}, value);
			
			// An empty reply counts as failure.
			if(TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, method + " " + result);
			try {
				JSONObject jsonResult = new JSONObject(result);
				
				// optInt gives 0 when result is missing, which takes the success path. 104 maps to
				// TOKEN_ERROR, and any other non-zero value maps to FAILUER.
				int res = jsonResult.optInt("result");
				if (res != 0) { // 其他已知错误
					return res == 104 ? TOKEN_ERROR: FAILUER;
				}
				orderId = jsonResult.optString("orderid"); // 订单编号
				return SUCCESS;
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed before the branch on the result, so each outcome first closes the loading
			// dialog.
			dialog.dismiss();
			if(result == SUCCESS) {
				Intent orderIntent = new Intent(activity, OrderDetailActivity.class);
				orderIntent.putExtra("orderId", orderId);
				startActivity(orderIntent);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.submit_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if(result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.submit_failed);
			}
		}
	}
	
	/**
	 * 获取提交的文档字符串
	 * @param docList
	 * @return "test.mp3,test1.txt"
	 */
	private String getDoctStr(List<Document> docList) {
		// Joins document names with commas and no trailing separator; a one-element list gives
		// just that name.
		if (null == docList || docList.size() <= 0) return "";
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < docList.size(); i++) {
			sb.append(docList.get(i).getName());
			if (i != docList.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Opens the picker on press-down only. The listener always returns false, so the field
			// still handles the event itself.
			if(event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.et_deadline) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				View view = View.inflate(activity, R.layout.dialog_datetime, null);
				
				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datetime_date_picker);
				final TimePicker timePicker = (TimePicker) view.findViewById(R.id.datetime_time_picker);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setCalendarViewShown(false);
				}
				
				builder.setView(view);
				
				// Seeds the pickers from the field's text in the pattern bindData writes; if
				// parsing fails, cal keeps the current time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTimeInMillis(sdf.parse(etDeadline.getText().toString()).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				
				// Forwards the touch while the input type is TYPE_NULL, then restores the previous
				// type and moves the cursor to the end of the text.
				int inType = etDeadline.getInputType();
				etDeadline.setInputType(InputType.TYPE_NULL);
				etDeadline.onTouchEvent(event);
				etDeadline.setInputType(inType);
				etDeadline.setSelection(etDeadline.getText().length());
				
				builder.setTitle(R.string.select_date_time);
				builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Seconds are always written as 00, and the picker's zero-based month gets
						// +1.
						StringBuffer sb = new StringBuffer();
						sb.append(String.format("%d-%02d-%02d %02d:%02d:00", 
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(),
								timePicker.getCurrentMinute()));
						etDeadline.setText(sb);
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// performClick on release keeps the field's click handling and accessibility
				// events.
				v.performClick();
			}
			
			return false;
		}
	};
}
