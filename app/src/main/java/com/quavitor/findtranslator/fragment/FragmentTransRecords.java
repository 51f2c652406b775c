/*
 * Lists the translator's call records for a date range, twenty per page, in a pull-to-refresh
 * list. Both date fields start at today's date and open a date picker on touch. The query button
 * or a pull down loads page 1, and a pull up asks for the next page. Each load runs a
 * RecordListTask, which calls the getTranslatorRecord service off the main thread and maps its
 * result code. Back on the main thread it replaces or extends recordList and refreshes the
 * adapter. Tapping a row opens RecordDetailActivity with that record.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.RecordDetailActivity;
import com.quavitor.findtranslator.adapter.RecordAdapter;
import com.quavitor.findtranslator.model.Record;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DTUtils;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTransRecords extends Fragment implements View.OnTouchListener {
	
	private Activity activity;
	
	private final String TAG = "FragmentTransRecords";
	
	/**
	 * Page the next RecordListTask will request, starting at 1. Pulls and the query button move
	 * it, and a failed pull-up moves it back.
	 */
	private int pageIndex;
	private UserLogin userLogin;
	private List<Record> recordList;
	private RecordAdapter adapter;
	
	private PullToRefreshListView listView;
	private EditText etStartDate;
	private EditText etEndDate;
	private Button btnQuery;
	
	/**
	 * Result codes are local to the task: service code 0 becomes SUCCESS, 104 TOKEN_ERROR and 111
	 * NO_MORE_DATA. Any other code, or a reply that cannot be parsed, becomes FAILUER.
	 */
	private class RecordListTask extends AsyncTask<String, Integer, Integer> {
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int NO_MORE_DATA = 4;
		
		private String startDate;
		private String endDate;
		private List<Record> recList;
		/**
		 * Created only for page 1, matching the check in onPostExecute.
		 */
		private Dialog dialog;
		// The page this task was started for; a query or pull started meanwhile changes pageIndex.
		private int page = pageIndex;
		
		@Override
		protected void onPreExecute() {
			// onPostExecute reads the task's own page again to decide whether to dismiss this
			// dialog.
			if (1 == page) {
				dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_query);
				dialog.show();
			}
			// The dates are read here on the main thread, so doInBackground does not touch the
			// views.
			startDate = etStartDate.getText().toString();
			endDate = etEndDate.getText().toString();
			recList = new ArrayList<Record>();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Without a connection no request is sent and the task reports NO_NETWORKS_FOUND.
			NetUtils netUtils = new NetUtils(activity);
			if (netUtils.isConnectingToInternet()) {
				String method = "getTranslatorRecord";
				ArrayList<Object> value;
				value = new ArrayList<Object>();
				value.add(userLogin.getToken());
				value.add(startDate);	// 开始日期
				value.add(endDate);		// 结束日期
				value.add(page);	// 页码
				value.add(20);	// 每页20条
				// Names pair by position with the values above: token, start, end, page and a
				// fixed page size of 20.
				String[] properties = new String[]{"token", "begindate", "enddate", "pageindex", "pagesize"};
				String jsonResult = GsoapUtils.call(activity, method, properties, value);
				int result;
				// An empty reply counts as a failure and is not parsed.
				if (TextUtils.isEmpty(jsonResult)) {
					L.d(TAG, method + " failed.");
					result = FAILUER;
				} else {
					L.i(TAG, method + " " + jsonResult);
					try {
						JSONObject jo = new JSONObject(jsonResult);
						result = jo.optInt("result");
						
						if (0 == result) {
							result = SUCCESS;
							
							// 解析交易记录单列表
							JSONArray list = jo.optJSONArray("list");
							// Each entry becomes one Record; the opt getters yield an empty string
							// or 0 for a missing key.
							for (int i = 0; i < list.length(); i++) {
								Record record = new Record();
								JSONObject item = list.optJSONObject(i);
								record.setCustomerid(item.optString("translatorid"));
								record.setAvatar(item.optString("avatar"));
								record.setNickname(item.optString("nickname"));
								record.setCellphone(item.optString("cellphone"));
								record.setCalled(item.optString("call"));
								record.setStatus(item.optInt("status"));
								record.setStartTime(item.optString("starttime"));
								record.setDuration(item.optInt("duration"));
								record.setOrderid(item.optString("orderid"));
								record.setAudiopath(item.optString("audiopath"));
								recList.add(record);
							}
							
						} else if (104 == result) {
							result = TOKEN_ERROR;
						} else if (111 == result) {
							result = NO_MORE_DATA;
						} else {
							result = FAILUER;
						}
						
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
						result = FAILUER;
					}
				}
				return result;
				
			} else {
				return NO_NETWORKS_FOUND;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Both branches end the refresh state; page 1 also closes the loading dialog.
			if (1 == page) {
				dialog.dismiss();
				// 下拉刷新同样从第一页开始，需结束刷新状态
				listView.onRefreshComplete();
			} else {
				listView.onRefreshComplete();
			}
			// A failed pull-up gives its page back, so the next pull-up asks for it again.
			if (SUCCESS != result && 1 < page && page == pageIndex) {
				pageIndex--;
			}
			if (SUCCESS == result) {
				// Page 1 replaces the list: the old contents are cleared and the field then points
				// at this task's list, which setData hands to the adapter. Later pages are
				// appended instead.
				if (1 == page) {
					recordList.clear();
					recordList = recList;
				} else {
					recordList.addAll(recList);
				}
				adapter.setData(recordList);
				adapter.notifyDataSetChanged();
				// A successful reply with no entries on page 1 leaves the list empty and shows a
				// no-data toast.
				if (0 == recordList.size()) {
					T.showShort(activity, R.string.no_data);
				}
			} else if (TOKEN_ERROR == result) {
				T.showShort(activity, R.string.token_error);
			} else if (NO_NETWORKS_FOUND == result) {
				T.showShort(activity, R.string.no_network);
			} else if (NO_MORE_DATA == result) {
				T.showShort(activity, R.string.no_more_data);
			} else {
				T.showShort(activity, R.string.load_data_failed);
			}
		}
		
	}
	
	/**
	 * A pull down restarts from page 1. A pull up increments first, so a list showing pages 1 and
	 * 2 asks for page 3.
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
	
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			pageIndex = 1;
			new RecordListTask().execute();
		}
	
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			pageIndex++;
			new RecordListTask().execute();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: row 1 of the pull-to-refresh list maps to recordList index 0.
			Intent intent = new Intent(activity, RecordDetailActivity.class);
			// 减去列表头部占用的位置
			intent.putExtra("record", recordList.get(position -1));
			startActivity(intent);
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the query button resets to page 1; the task then reads whatever the date fields
			// hold.
			if (R.id.btn_record_query == v.getId()) {
				pageIndex = 1;
			}
			new RecordListTask().execute();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trans_records, container, false);
		activity = getActivity();
		
		initVariable();
		initView(view);
		setListeners();
		bindData();
		
		registerForContextMenu(listView);
		
		return view;
	}
	
	// 监听日期区域的点击事件
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The picker dialog opens on touch down, and touch up is turned into a click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View view = View.inflate(activity, R.layout.dialog_date, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			
			// API 11及以上隐藏日历视图
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				datePicker.setCalendarViewShown(false);
			}
			
			builder.setView(view);
			if (R.id.et_record_start == v.getId()) {
				// 起始日期
				String[] dateParts = etStartDate.getText().toString().split("-");
				// The fields hold year-month-day text as written by bindData or DTUtils. The month
				// is 1-based there and 0-based in DatePicker, so 03 becomes index 2.
				datePicker.init(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1,
						Integer.parseInt(dateParts[2]), null);
				// 关闭键盘输入
				int inType = etStartDate.getInputType();
				// The touch is passed to the field while its input type is TYPE_NULL. Then the
				// type is restored and the cursor moved to the end, so the field takes focus and
				// cursor placement from the touch.
				etStartDate.setInputType(InputType.TYPE_NULL);
				etStartDate.onTouchEvent(event);
				etStartDate.setInputType(inType);
				etStartDate.setSelection(etStartDate.getText().length());
				
				builder.setTitle(getString(R.string.select_start_time));
				builder.setPositiveButton(getString(R.string.common_confirm),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The picker's month is passed as read, 0-based. After the start
								// is set, DTUtils recomputes the end date from both values, and
								// focus moves to the end field.
								String startDate = DTUtils.getLegalDate(datePicker.getYear(),
										datePicker.getMonth(), datePicker.getDayOfMonth());
								// 修改Start
								etStartDate.setText(startDate);
								// 修改End
								etEndDate.setText(DTUtils.getEndDateByStart(startDate,
										etEndDate.getText().toString()));
								etEndDate.requestFocus();
								dialog.cancel();
							}
						});
			} else if (R.id.et_record_end == v.getId()) {
				// 结束日期
				String[] dateParts = etEndDate.getText().toString().split("-");
				datePicker.init(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1,
						Integer.parseInt(dateParts[2]), null);
				// 关闭键盘输入
				int inType = etEndDate.getInputType();
				etEndDate.setInputType(InputType.TYPE_NULL);
				etEndDate.onTouchEvent(event);
				etEndDate.setInputType(inType);
				etEndDate.setSelection(etEndDate.getText().length());
				
				builder.setTitle(getString(R.string.select_end_time));
				builder.setPositiveButton(getString(R.string.common_confirm),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After the end is set, DTUtils recomputes the start date from the
								// old start and the new end.
								String endDate = DTUtils.getLegalDate(datePicker.getYear(),
										datePicker.getMonth(), datePicker.getDayOfMonth());
								// 修改EndDate
								etEndDate.setText(endDate);
								// 修改StartDate
								etStartDate.setText(DTUtils.getStartDateByEnd(etStartDate
										.getText().toString(), endDate));
								dialog.cancel();
							}
						});
			}
			
			Dialog dialog = builder.create();
			dialog.show();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}
		
		// Returning false lets the field handle the event itself as well.
		return false;
	}
	
	private void initVariable() {
		// The first request is page 1, and nothing loads until the query button or a pull.
		pageIndex = 1;
		userLogin = App.getInstance().getUserLogin(activity);
		recordList = new ArrayList<Record>();
		// The adapter starts with this empty list; onPostExecute later passes it the list to show
		// through setData.
		adapter = new RecordAdapter(activity, recordList);
	}
	
	private void initView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		etStartDate = (EditText) view.findViewById(R.id.et_record_start);
		etEndDate = (EditText) view.findViewById(R.id.et_record_end);
		btnQuery = (Button) view.findViewById(R.id.btn_record_query);
	}
	
	private void setListeners() {
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(itemClickListener);
		
		etStartDate.setOnTouchListener(this);
		etEndDate.setOnTouchListener(this);
		btnQuery.setOnClickListener(onClickListener);
	}
	
	private void bindData() {
		// 设置适配器
		listView.setAdapter(adapter);
		
		// 默认展示当前日期的交易记录
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		// Calendar.MONTH is 0-based, so 1 is added. The %02d padding writes March as 03, the form
		// that onTouch splits on '-'.
		sb.append(String.format("%d-%02d-%02d",
		cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
		etStartDate.setText(sb);
		etEndDate.setText(sb);
	}
}
