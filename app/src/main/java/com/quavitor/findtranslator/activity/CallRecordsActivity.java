/*
 * Loads the user's call records from the server, 20 per page, into a pull-to-refresh list, and
 * opens RecordDetailActivity for a tapped record. pageIndex is the state shared between the
 * refresh listener and RecordListTask. A pull-down resets it to 1 and a pull-up advances it, and
 * each pull starts a new task that fetches that page. The task collects records in its own list in
 * the background. In onPostExecute it replaces recordList for page 1 or appends to it for later
 * pages, then passes the result to the adapter. The item click reads recordList, so it sees the
 * same rows the adapter shows.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.RecordAdapter;
import com.quavitor.findtranslator.model.Record;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 **************************************
 *@tag 通话记录
 * 
 ************************************** 
 */
public class CallRecordsActivity extends Activity {

	private final String TAG = "CallRecordsActivity";
	/** Activity **/
	private Activity activity;
	/** Entity: UserLogin **/
	private UserLogin userLogin;
	/** PullToRefreshListView **/
	private PullToRefreshListView listView;
	/** Data List **/
	private List<Record> recordList;
	/** Adapter **/
	private RecordAdapter adapter;
	/** Page Index **/
	private int pageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_records);
		initVariable();
		initView();
		setListener();
		bindData();
	}

	/**
	 * Initialize variables
	 */
	private void initVariable() {
		// Pages are counted from 1 here, and onPostExecute uses 1 to tell a fresh load from an
		// appended page.
		pageIndex = 1;
		
		activity = this;
		recordList = new ArrayList<Record>();
		adapter = new RecordAdapter(activity, recordList);
		userLogin = App.getInstance().getUserLogin(activity);
	}

	/**
	 * Initialize view
	 */
	private void initView() {
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.call_records);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
	}

	/**
	 * Set Listener
	 */
	private void setListener() {
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Bind Data
	 */
	private void bindData() {
		listView.setAdapter(adapter);
		// Posted so the refreshing indicator is set only after onCreate returns and the view is
		// attached.
		listView.post(new Runnable() {
		    @Override
		    public void run() {
		    	listView.setRefreshing();
		    }
		});
		// Starts the first load directly; the listener never reads its refreshView argument, so
		// null is accepted.
		onRefreshListener.onPullDownToRefresh(null);
	}
	
	/**
	 * PullToRefresh Listener
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			pageIndex = 1;
			new RecordListTask().execute();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Example: after pages 1 and 2, a pull-up asks for page 3; if that fails,
			// onPostExecute sets the index back to 2.
			pageIndex++;
			new RecordListTask().execute();
		}
	};
	
	/**
	 * Item Click Listener
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// the pull-to-refresh header takes position 0
			Intent intent = new Intent(activity, RecordDetailActivity.class);
			intent.putExtra("record", recordList.get(pos - 1));
			startActivity(intent);
		}
	};
	
	/**
	 * Async Task to get call record list data from server
	 *
	 */
	private class RecordListTask extends AsyncTask<String, Integer, Integer> {
		/** Result SUCCESS **/
		private final int SUCCESS = 0;
		/** Result FAILUER **/
		private final int FAILUER = 1;
		/** Result TOKEN ERROR **/
		private final int TOKEN_ERROR = 2;
		/** Result NO_NETWORKS_FOUND **/
		private final int NO_NETWORKS_FOUND = 3;
		/** Result NO MORE DATA **/
		private final int NO_MORE_DATA = 4;
		
		/** Record List **/
		private List<Record> recList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh list for each task keeps background parsing apart from recordList, which is
			// only changed on the UI thread in onPostExecute.
			recList = new ArrayList<Record>();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			if(!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			ArrayList<Object> propertyValues = new ArrayList<Object>();
			String methodName = "getCallRecord";
			propertyValues.add(userLogin.getToken());
			propertyValues.add(pageIndex);
			propertyValues.add(20);
			String resultString = GsoapUtils.call(activity, methodName, 
					new String[]{"token","pageindex","pagesize"}, propertyValues);
			if(TextUtils.isEmpty(resultString)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			}
			L.i(TAG, methodName + " " + resultString);
			try {
				JSONObject json = new JSONObject(resultString);
				int code = json.optInt("result");
				if(code == 0) {
					JSONArray rList = json.optJSONArray("list");
					for (int i = 0; i < rList.length(); i++) {
						Record record = new Record();
						JSONObject obj = rList.optJSONObject(i);
						record.setCustomerid(obj.optString("translatorid"));
						record.setAvatar(obj.optString("avatar"));
						record.setNickname(obj.optString("nickname"));
						record.setCellphone(obj.optString("cellphone"));
						
						record.setCalled(obj.optString("call"));
						record.setStatus(obj.optInt("status"));
						record.setStartTime(obj.optString("starttime"));
						record.setDuration(obj.optInt("duration"));
						record.setOrderid(obj.optString("orderid"));

						record.setAudiopath(obj.optString("audiopath"));
						recList.add(record);
					}
					return SUCCESS;
				} else if(code == 104) {
					return TOKEN_ERROR;
				} else if(code == 100) {
					return FAILUER;
				}else if(111 == code) {
					return NO_MORE_DATA;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
			}
			// Reached for unknown codes and after a JSON parse error.
			return FAILUER;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Called before the result checks, so the refresh indicator stops whatever the
			// outcome.
			listView.onRefreshComplete();
			// A failed pull-up gives its page back, so the next pull-up asks for it again.
			if(result != SUCCESS && 1 < pageIndex) {
				// Example: NO_MORE_DATA on page 3 leaves pageIndex at 2; a failure on page 1
				// leaves it at 1.
				pageIndex--;
			}
			if(result == SUCCESS) {
				if(1 == pageIndex) {
					// Empties the old list, which the adapter may still hold, before recordList
					// points at the newly fetched page.
					recordList.clear();
					recordList = recList;
				} else {
					recordList.addAll(recList);
				}
				// Needed because recordList may now be a different list object than the one the
				// adapter was built with.
				adapter.setData(recordList);
				adapter.notifyDataSetChanged();
			} else if(result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if(result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else if(NO_MORE_DATA == result) {
				T.showShort(activity, R.string.no_more_data);
			} else {
				// Covers FAILUER and any other result.
				T.showShort(activity, R.string.load_data_failed);
			}
		}
	}
}
