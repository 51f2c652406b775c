/*
 * Searches for translators and hands the chosen one back to the caller. A name box, a collapsible
 * list of five filter rows and a pull-to-refresh grid share itemList and transList. Tapping a
 * filter row opens SelectListActivity with a request code, and onActivityResult writes the picked
 * id and text into that row. Search, pull-down and pull-up each start a TransListTask, which reads
 * pageIndex, the checkbox, the name and the rows, calls searchTranslator through GsoapUtils and
 * parses the JSON into User objects. Page 1 replaces the grid and later pages append to it.
 * Tapping a result returns it as the "user" extra and finishes.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.GridTransAdapter;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索译员
 */
public class SearchTranslatorActivity extends Activity {
	private final String TAG = "SearchTranslatorActivity";
	/**
	 * One-based page requested next. Search and pull-down reset it to 1, pull-up increments it,
	 * and a failed pull-up decrements it again in onPostExecute.
	 */
	private int pageIndex;

	private Activity activity;
	private ImageButton ibBack;
	private EditText etInput;
	private Button btnSearch;
	private CheckBox cbMoreOptions;
	private ListView lvConditions;
	private PullToRefreshGridView gridView;
	private TextItemAdapter searchAdapter;
	private List<ListItem> itemList;
	private GridTransAdapter transAdapter;
	private List<User> transList;
	private UserLogin userLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_translator);

		initVariable();
		initView();
		setListeners();
		bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is one that onItemClickListener starts and maps to a fixed row: 11 to
		// row 0, 0 to row 1, 5 to row 2, 6 to row 3, 23 to row 4. Cancelled results leave the rows
		// unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 11:
				// Row 0 keeps the returned text and no id, which is why doInBackground sends its
				// content rather than an id.
				itemList.get(0).setContent(data.getStringExtra("data"));
				searchAdapter.notifyDataSetChanged();
				break;
			case 0:
				// A missing "id" extra gives -1, which getCondition turns into null, the same as
				// the unfiltered start state.
				itemList.get(1).setId(data.getIntExtra("id", -1));
				itemList.get(1).setContent(
						Tools.getLanguage(itemList.get(1).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 5:
				itemList.get(2).setId(data.getIntExtra("id", -1));
				itemList.get(2).setContent(
						Tools.getIndustry(itemList.get(2).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 6:
				itemList.get(3).setId(data.getIntExtra("id", -1));
				itemList.get(3).setContent(
						Tools.getTranslatorLevel(itemList.get(3).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 23:
				itemList.get(4).setId(data.getIntExtra("id", -1));
				itemList.get(4).setContent(
						Tools.getCity(itemList.get(4).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initVariable() {
		pageIndex = 1;
		activity = this;
		userLogin = App.getInstance().getUserLogin(activity);
		transList = new ArrayList<User>();
		transAdapter = new GridTransAdapter(activity, transList);
		itemList = new ArrayList<ListItem>();
		// initItem fills and returns the same itemList, so the adapter, onActivityResult and the
		// task all share one list whose row order initItem fixes.
		searchAdapter = new TextItemAdapter(activity, initItem(itemList));
	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_header_backward);
		etInput = (EditText) findViewById(R.id.tv_header_input);
		btnSearch = (Button) findViewById(R.id.btn_header_search);
		cbMoreOptions = (CheckBox) findViewById(R.id.cb_more_options);
		lvConditions = (ListView) findViewById(R.id.lv_search_condition);
		gridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
	}

	private void setListeners() {
		ibBack.setOnClickListener(onClickListener);
		btnSearch.setOnClickListener(onClickListener);
		cbMoreOptions.setOnCheckedChangeListener(onCheckedChangeListener);
		lvConditions.setOnItemClickListener(onItemClickListener);
		gridView.setOnRefreshListener(onRefreshListener);
		// The list and the grid share one item listener; onItemClick tells them apart by the
		// parent's view id.
		gridView.setOnItemClickListener(onItemClickListener);
	}

	private void bindData() {
		lvConditions.setAdapter(searchAdapter);
		gridView.setAdapter(transAdapter);
		// Runs after setListeners so a state change here goes through onCheckedChangeListener and
		// shows the filter rows.
		cbMoreOptions.setChecked(true);
	}

	private PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			pageIndex = 1;
			new TransListTask().execute();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			pageIndex++;
			new TransListTask().execute();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_header_backward:
				finish();
				break;
			case R.id.btn_header_search:
				pageIndex = 1;
				new TransListTask().execute();
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.lv_search_condition:
				switch (position) {
				case 0:
					// The request code doubles as a "requestCode" extra so the picker knows which
					// list to show; onActivityResult maps it back to a row.
					startActivity(SelectListActivity.class, 11);
					break;
				case 1:
					startActivity(SelectListActivity.class, 0);
					break;
				case 2:
					startActivity(SelectListActivity.class, 5);
					break;
				case 3:
					startActivity(SelectListActivity.class, 6);
					break;
				case 4:
					startActivity(SelectListActivity.class, 23);
					break;
				default:
					break;
				}
				break;
			case R.id.gridview:
				Intent resultIntent = new Intent();
				// Position indexes transList directly, so it relies on the adapter showing
				// transList in the same order.
				resultIntent.putExtra("user", transList.get(position));
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				lvConditions.setVisibility(View.VISIBLE);
			} else {
				lvConditions.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Every row starts with id -1 and the "all" text, so a fresh search applies no filter until a
	 * row is picked.
	 */
	private List<ListItem> initItem(List<ListItem> itemList) {
		ListItem item0 = new ListItem();
		item0.setId(-1);
		item0.setLabel(getString(R.string.common_sex));
		item0.setContent(getString(R.string.common_all));
		itemList.add(item0);

		ListItem item1 = new ListItem();
		item1.setId(-1);
		item1.setLabel(getString(R.string.common_language));
		item1.setContent(getString(R.string.common_all));
		itemList.add(item1);

		ListItem item2 = new ListItem();
		item2.setId(-1);
		item2.setLabel(getString(R.string.common_industry));
		item2.setContent(getString(R.string.common_all));
		itemList.add(item2);

		ListItem item3 = new ListItem();
		item3.setId(-1);
		item3.setLabel(getString(R.string.common_level));
		item3.setContent(getString(R.string.common_all));
		itemList.add(item3);

		ListItem item4 = new ListItem();
		item4.setId(-1);
		item4.setLabel(getString(R.string.common_area));
		item4.setContent(getString(R.string.common_all));
		itemList.add(item4);

		return itemList;
	}

	private void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("isAddAll", true);
		startActivityForResult(intent, requestCode);
	}

	private String getCondition(int cond) {
		// Ids below 0 become null (no filter); others go as decimal text, e.g. 3 gives "3" and -1
		// gives null.
		return cond > -1 ? String.valueOf(cond) : null;
	}

	private class TransListTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Outcome codes returned by doInBackground and dispatched in onPostExecute.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int NO_MORE_DATA = 4;
		private Dialog dialog;
		private List<User> userList;
		private String nickname;
		private boolean isMoreConds;
		// The page this task was started for; a search or pull started meanwhile changes pageIndex.
		private int page = pageIndex;

		@Override
		protected void onPreExecute() {
			if (1 == page) {
				dialog = DialogUtils.createLoadingDialog(activity,
						R.string.common_on_query);
				dialog.show();
			}
			// The checkbox and text box are read here on the UI thread, so doInBackground works
			// from these snapshots.
			isMoreConds = cbMoreOptions.isChecked();
			nickname = etInput.getText().toString();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			String methodName = "searchTranslator";
			// Keys and values are matched by position, so list must end up with twelve values in
			// this order; both branches below add exactly eight filter values between nickname and
			// pageindex.
			String[] keys = new String[] { "token", "nickname", "sex", "age",
					"srclang", "deslang", "industry", "translatorlevel",
					"province", "city", "pageindex", "pagesize" };
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(userLogin.getToken());
			list.add(nickname);
			if (isMoreConds) {
				// The sex row's content is sent as is, except while it still shows the "all"
				// label, which is sent as null.
				list.add(getString(R.string.common_all).equals(
						itemList.get(0).getContent()) ? null : itemList.get(0)
						.getContent());
				// Age, deslang and province are always sent as null; rows 1 to 4 fill srclang,
				// industry, translatorlevel and city.
				list.add(null);
				list.add(getCondition(itemList.get(1).getId()));
				list.add(null);
				list.add(getCondition(itemList.get(2).getId()));
				list.add(getCondition(itemList.get(3).getId()));
				list.add(getCondition(itemList.get(4).getId()));
				list.add(null);
			} else {
				// With the filters hidden, all eight filter values are null, so only the nickname
				// narrows the search.
				list.add(null);
				list.add(null);
				list.add(null);
				list.add(null);
				list.add(null);
				list.add(null);
				list.add(null);
				list.add(null);
			}
			list.add(page);
			// Page size sent with each request.
			list.add(20);
			String result = GsoapUtils.call(activity, methodName, keys, list);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, methodName + " " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					// optInt gives 0 when "result" is absent, so that case takes the success
					// branch; 104 maps to TOKEN_ERROR, 111 to NO_MORE_DATA, and any other value to
					// FAILUER.
					int res = jsonResult.optInt("result");
					if (0 == res) {
						userList = new ArrayList<User>();
						JSONArray array = jsonResult.optJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							User user = new User();
							// Each entry is copied field by field with opt getters, so a missing
							// field becomes 0 or an empty string rather than an exception.
							JSONObject userObj = array.optJSONObject(i);
							user.setUserid(userObj.optInt("userid"));
							user.setTranslatorid(userObj
									.optString("translatorid"));
							user.setAvatar(userObj.optString("avatar"));
							user.setNickname(userObj.optString("nickname"));
							user.setState(userObj.optString("state"));
							user.setCellphone(userObj.optString("cellphone"));
							user.setName(userObj.optString("name"));
							user.setLanguage(userObj.optString("language"));
							user.setTranslatorLevel(userObj
									.optInt("translatorlevel"));
							user.setProvince(userObj.optInt("province"));
							user.setCity(userObj.optInt("city"));
							userList.add(user);
						}
						return SUCCESS;
					} else if (104 == res) {
						return TOKEN_ERROR;
					} else if (111 == res) {
						return NO_MORE_DATA;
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
			if (1 == page) {
				// Only page 1 created a dialog in onPreExecute, so dismissing only here matches
				// it.
				dialog.dismiss();
				// a pull-down refresh also loads the first page
				gridView.onRefreshComplete();
			} else {
				gridView.onRefreshComplete();
			}
			// A failed pull-up gives its page back, so the next pull-up asks for it again.
			if (result != SUCCESS && 1 < page && page == pageIndex) {
				// Example: a pull-up for page 3 fails while pageIndex is still 3, so it drops to 2
				// and the next pull-up asks for 3 again; if a search reset pageIndex to 1
				// meanwhile, nothing changes.
				pageIndex--;
			}

			if (result == SUCCESS) {
				// A first-page result replaces the old results so a new search drops them; later
				// pages add to the end.
				if (1 == page) {
					transList.clear();
					transList = userList;
				} else {
					transList.addAll(userList);
				}
				// Collapses the filter rows once results arrive; the listener hides them too, and
				// the direct call covers the case where the box was already unchecked.
				cbMoreOptions.setChecked(false);
				lvConditions.setVisibility(View.GONE);
				// Needed because transList may now be a different list object from the one the
				// adapter was built with.
				transAdapter.setData(transList);
				transAdapter.notifyDataSetChanged();
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else if (NO_MORE_DATA == result) {
				T.showShort(activity, R.string.no_more_data);
			} else {
				T.showShort(activity, R.string.load_data_failed);
			}
		}
	}
}
