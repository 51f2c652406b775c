/*
 * Searches for translators by nickname and, when the options box is checked, five condition rows,
 * and shows the paged results in a pull-to-refresh grid. The query button and a pull-down start a
 * page-1 search, and a pull-up asks for the next page. Each TransListTask snapshots the inputs on
 * the UI thread and calls the "searchTranslator" web method through GsoapUtils. It turns the JSON
 * into Users, then replaces the grid list on page 1 or appends to it on later pages. Condition
 * rows are edited in SelectListActivity and written back in onActivityResult, and the next search
 * reads them. A long press opens an action menu, one of whose entries runs AddTranslatorTask.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.DialActivity;
import com.quavitor.findtranslator.activity.SelectListActivity;
import com.quavitor.findtranslator.activity.TransDetailActivity;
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

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTransSearch extends Fragment {
	
	private final String TAG = "FragmentTransSearch";
	
	private Activity activity;
	private PullToRefreshGridView gridView;
	private ListView lvConditions;
	private EditText etNickname;
	private Button btnQuery;
	private CheckBox cbMoreOptions;
	
	/**
	 * Next page to request, 1-based; each TransListTask copies it when it is constructed, so it
	 * must be set before the task is created.
	 */
	private int pageIndex;
	/**
	 * Backing list for the grid; replaced by a new list on page-1 success, which is why the
	 * adapter is handed it again after each load.
	 */
	private List<User> transList;

	private GridTransAdapter transAdapter;
	private TextItemAdapter searchAdapter;
	/**
	 * The five condition rows in fixed order (sex, language, industry, level, area); onItemClick,
	 * onActivityResult and doInBackground all address them by index 0 to 4.
	 */
	private List<ListItem> itemList;
	
	private UserLogin userLogin;
	
	private OnRefreshListener2<GridView> onRefreshListener = new OnRefreshListener2<GridView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			// Reset before constructing the task, because the task's page field is initialised
			// from pageIndex at construction.
			pageIndex = 1;
			new TransListTask().execute();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			// Incremented first so the new task fetches the following page, e.g. pageIndex 2
			// becomes 3 and the task requests page 3.
			++pageIndex;
			new TransListTask().execute();
		}
		
	};
	
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_search_query:
				// A new query always restarts at page 1, which also makes the result replace the
				// grid contents.
				pageIndex = 1;
				new TransListTask().execute();
				break;
			default:
				break;
			}
		}
		
	};
	
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				lvConditions.setVisibility(View.VISIBLE);
			} else {
				lvConditions.setVisibility(View.GONE);
			}			
		}
		
	};
	
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			// The menu's "which" values 0 to 3 are handled below; every choice dismisses the
			// dialog afterwards, including a chat choice when RongIM has no instance.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(transList.get(position).getName())
					.setItems(R.array.search_translator, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent dialIntent = new Intent(activity, DialActivity.class);
						// The whole User object travels as the "user" extra, while the detail
						// screen only gets the user id as a string.
						dialIntent.putExtra("user", transList.get(position));
						startActivity(dialIntent);
						break;
					case 1:
						if (RongIM.getInstance() != null) {
							RongIM.getInstance().startPrivateChat(activity,
									String.valueOf(transList.get(position).getUserid()),
									transList.get(position).getNickname());
						}
						break;
					case 2:
						// Passes the translator id as params[0], which AddTranslatorTask checks
						// before use.
						new AddTranslatorTask().execute(new String[]{transList.get(position).getTranslatorid()});
						break;
					case 3:
						Intent detailIntent = new Intent(activity, TransDetailActivity.class);
						detailIntent.putExtra("userid", String.valueOf(transList.get(position).getUserid()));
						startActivity(detailIntent);
						break;
					}
					
					dialog.dismiss();
				}
			}).create();
			
			alertDialog.show();
			
			// Returning true consumes the long press, so the item's ordinary click does not also
			// open the detail screen.
			return true;
		}
		
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// One listener serves both the result grid and the condition list, so the parent's id
			// picks which one was tapped.
			switch (parent.getId()) {
			case R.id.gridview:
				Intent intent = new Intent(activity, TransDetailActivity.class);
				intent.putExtra("userid", String.valueOf(transList.get(position).getUserid()));
				startActivity(intent);
				break;
			case R.id.lv_search_condition: {
				switch (position) {
				case 0:
					// Each condition row opens the selector with its own request code (row 0 with
					// 11, row 1 with 0, row 2 with 5, row 3 with 6, row 4 with 23), and
					// onActivityResult uses the same code to find the row again.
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
			}
			default:
					break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View root = inflater.inflate(R.layout.fragment_trans_search, container, false);
		
		// Must be set before initVariable, whose adapters and login lookup take this activity.
		activity = getActivity();		
		initVariable();
		initView(root);
		setListeners();
		bindData();
		
		return root;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled selection leaves the row's text and id unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 11:
				// The sex row keeps the returned text itself rather than an id; the search later
				// sends it unless it equals the "all" text.
				itemList.get(0).setContent(data.getStringExtra("data"));
				searchAdapter.notifyDataSetChanged();
				break;
			case 0:
				// A missing "id" extra yields -1, which getCondition turns into a null filter; the
				// row text is then rebuilt from the id by Tools.
				itemList.get(1).setId(data.getIntExtra("id", -1));
				itemList.get(1).setContent(Tools.getLanguage(itemList.get(1).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 5:
				itemList.get(2).setId(data.getIntExtra("id", -1));
				itemList.get(2).setContent(Tools.getIndustry(itemList.get(2).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 6:
				itemList.get(3).setId(data.getIntExtra("id", -1));
				itemList.get(3).setContent(Tools.getTranslatorLevel(itemList.get(3).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			case 23:
				itemList.get(4).setId(data.getIntExtra("id", -1));
				itemList.get(4).setContent(Tools.getCity(itemList.get(4).getId()));
				searchAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		} // END if

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initVariable() {
		pageIndex = 1;
		transList = new ArrayList<User>();
		// The adapter starts with the same list instance as transList.
		transAdapter = new GridTransAdapter(activity, transList);
		
		itemList = new ArrayList<ListItem>();
		// initItem fills and returns this same list, so itemList and the adapter share the rows
		// the selectors update.
		searchAdapter = new TextItemAdapter(activity, initItem(itemList));
		// Its token is the first value sent by both search and add requests.
		userLogin = App.getInstance().getUserLogin(activity);
	}
	
	private void initView(View root) {
		gridView = (PullToRefreshGridView) root.findViewById(R.id.pull_refresh_grid);
		etNickname = (EditText) root.findViewById(R.id.et_search_nickname);
		btnQuery = (Button) root.findViewById(R.id.btn_search_query);
		lvConditions = (ListView) root.findViewById(R.id.lv_search_condition);
		cbMoreOptions = (CheckBox) root.findViewById(R.id.cb_more_options);
	}
	
	private void setListeners() {
		gridView.setOnRefreshListener(onRefreshListener);		
		gridView.getRefreshableView()
			.setOnItemClickListener(onItemClickListener);
		gridView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		lvConditions.setOnItemClickListener(onItemClickListener);
		
		btnQuery.setOnClickListener(onClickListener);
		cbMoreOptions.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	private void bindData() {
		gridView.setAdapter(transAdapter);
		lvConditions.setAdapter(searchAdapter);
		
		// Runs after setListeners, so if the box was unchecked the change listener fires and shows
		// the condition list.
		cbMoreOptions.setChecked(true);
	}
	
	/**
	 * Every row starts as "all" with id -1, which means no filter until a selector returns a
	 * value.
	 */
	private List<ListItem> initItem(List<ListItem> itemList) {
		ListItem listItem = new ListItem();
		listItem.setLabel(getString(R.string.common_sex));
		listItem.setContent(getString(R.string.common_all));
		listItem.setId(-1);
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setLabel(getString(R.string.common_language));
		listItem.setContent(getString(R.string.common_all));
		listItem.setId(-1);
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setLabel(getString(R.string.common_industry));
		listItem.setContent(getString(R.string.common_all));
		listItem.setId(-1);
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setLabel(getString(R.string.common_level));
		listItem.setContent(getString(R.string.common_all));
		listItem.setId(-1);
		itemList.add(listItem);
		
		listItem = new ListItem();
		listItem.setLabel(getString(R.string.common_area));
		listItem.setContent(getString(R.string.common_all));
		listItem.setId(-1);
		itemList.add(listItem);
		
		return itemList;
	}
	
	/**
	 * The request code goes both into the "requestCode" extra and into startActivityForResult, and
	 * "isAddAll" is always true here.
	 */
	private void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("isAddAll", true);
		startActivityForResult(intent, requestCode);
	}
	
	private String getCondition(int cond) {
		// Any id of -1 or below means no filter and becomes null; e.g. 7 gives "7" and 0 gives
		// "0".
		return (cond > -1 ? String.valueOf(cond) : null);
	}
	
	/**
	 * Loads one page of search results; the page is fixed per task, so overlapping tasks each keep
	 * their own page number.
	 */
	private class TransListTask extends AsyncTask<String, Integer, Integer> {
		private Dialog dialog;		
		private boolean isMoreConds;
		private String nickname;
		// The page this task was started for; a query or pull started meanwhile changes pageIndex.
		private int page = pageIndex;
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int NO_MORE_DATA = 4;
		
		private List<User> userList;
		
		@Override
		protected void onPreExecute() {
			// The loading dialog exists only for page-1 queries. onPostExecute dismisses it under
			// the same test on the task's own page.
			if (1 == page) {
				dialog = DialogUtils.createLoadingDialog(activity, 
						R.string.common_on_query);
				dialog.show();
			}
			
			// Read on the UI thread before the background step, so doInBackground uses this
			// snapshot instead of touching the widgets.
			isMoreConds = cbMoreOptions.isChecked();
			nickname = etNickname.getText().toString();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The network check runs first, so no request is built when offline.
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
	
			String methodName = "searchTranslator";
			
			// Values are positional and must stay in the same order as the twelve keys below.
			List<Object> values = new ArrayList<Object>();
			values.add(userLogin.getToken());
			values.add(nickname);
			if (isMoreConds) {				
				// E.g. a sex row still showing the "all" text sends null, while any other returned
				// text is sent as is.
				values.add(getString(R.string.common_all).equals(itemList.get(0).getContent()) ? 
						null : itemList.get(0).getContent());
				values.add(null);
				values.add(getCondition(itemList.get(1).getId())); // subscript: 4
				values.add(null);
				values.add(getCondition(itemList.get(2).getId()));
				values.add(getCondition(itemList.get(3).getId()));
				// The area row fills the "province" slot, and "city" is left null.
				values.add(getCondition(itemList.get(4).getId()));
				values.add(null);
			} else {
				// Eight nulls fill the eight condition slots so page and page size stay in the
				// last two positions.
				values.add(null);
				values.add(null);
				values.add(null);
				values.add(null);
				values.add(null);
				values.add(null);
				values.add(null);
				values.add(null);
			}
			values.add(page);
			// Fixed page size of 20 results per request.
			values.add(20);
	
			String[] keys = new String[] {
				"token", "nickname", "sex", "age", "srclang", "deslang", "industry", 
				"translatorlevel", "province", "city", "pageindex", "pagesize"};	
			String result = GsoapUtils.call(activity, methodName, keys, values);		
			// A null or empty reply is treated as a failed call.
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, methodName + " " + result);
			
			int resultCode;
			try {
				JSONObject jsonResult = new JSONObject(result);
				resultCode = jsonResult.optInt("result");
				if (0 == resultCode) {
					// Built only on success; onPostExecute reads it only for SUCCESS.
					userList= new ArrayList<User>();
					
					JSONArray jsonArray = jsonResult.optJSONArray("list");
					
					for (int i = 0; i < jsonArray.length(); i++) {					
						User user = new User();						
						JSONObject item = jsonArray.optJSONObject(i);
						
						user.setUserid(item.optInt("userid"));
						// Missing fields become "" for optString and 0 for optInt, so partial
						// items still produce a User.
						user.setTranslatorid(item.optString("translatorid"));											
						user.setAvatar(item.optString("avatar"));
						user.setNickname(item.optString("nickname"));
						user.setState(item.optString("state"));
						user.setCellphone(item.optString("cellphone"));
						user.setName(item.optString("name"));
						user.setLanguage(item.optString("language"));
						user.setTranslatorLevel(item.optInt("translatorlevel"));
						user.setProvince(item.optInt("province"));
						user.setCity(item.optInt("city"));
						
						userList.add(user);
					} // END for
					
					return SUCCESS;
				}
				
				// Code 104 maps to the token error and 111 to no more data; any other non-zero
				// code falls through to FAILUER.
				if (104 == resultCode) {
					return TOKEN_ERROR;
				}
				
				if (111 == resultCode) {
					return NO_MORE_DATA;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
			}
			
			return FAILUER;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (1 == page) {
				dialog.dismiss();
				// a pull-down refresh also starts from page 1
				gridView.onRefreshComplete();
			} else {
				gridView.onRefreshComplete();
			}
			// A failed pull-up gives its page back, so the next pull-up asks for it again.
			if (SUCCESS != result && 1 < page && page == pageIndex) {
				// E.g. pageIndex 3 becomes 4 on pull-up, page 4 fails, and pageIndex returns to 3;
				// if a new query reset pageIndex to 1 meanwhile, page no longer matches and
				// nothing is undone.
				pageIndex--;
			}
			
			if (SUCCESS == result) {
				if (1 == page) { // 更新操作
					// Clears the list the adapter held and then switches to the new list, so
					// setData below must hand the adapter the new reference.
					transList.clear();
					transList = userList;
				} else { // 追加操作
					transList.addAll(userList);
				}
				
				// Only the list is hidden; the options box stays checked, so later queries still
				// send the conditions.
				lvConditions.setVisibility(View.GONE);
				transAdapter.setData(transList);
				transAdapter.notifyDataSetChanged();				
				
				// Only an empty list after a refresh can reach zero; a successful append keeps the
				// earlier items.
				if (0 == transList.size()) {
					T.showShort(activity, R.string.no_matching_translator);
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
	} // END TransListTask class
	
	/**
	 * Adds the translator whose id is params[0] via "addMyTranslator", showing a loading dialog
	 * for the whole call.
	 */
	private class AddTranslatorTask extends AsyncTask<String, Integer, Integer> {
		private Dialog dialog;
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int ERROR_PARAM = 4;

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {			
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			
			// Checked after the network test, so an offline call reports no network even without
			// an id.
			if (params.length < 1) {
				L.w(TAG, "Parameter error! Need more parameter.");
				return ERROR_PARAM;
			}
			
			String methodName = "addMyTranslator";
			
			List<Object> values = new ArrayList<Object>();
			values.add(userLogin.getToken());
			values.add(params[0]); // params[0]: translatorid
			
			String[] keys = new String[]{"token", "translatorid"};
			String result = GsoapUtils.call(activity, methodName, keys, values);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, methodName + " " + result);
			
			int resultCode;
			try {
				resultCode = new JSONObject(result).optInt("result");				
				// Only 104 and 100 count as errors here; any other code, including 0, is reported
				// as success.
				if (104 == resultCode) {
					return TOKEN_ERROR;
				}
				
				if (100 == resultCode) {
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
			
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Always non-null because onPreExecute creates it unconditionally.
			dialog.dismiss();
			
			if (SUCCESS == result) {
				T.showShort(activity, R.string.add_success);	
			} else if (FAILUER == result) {
				T.showShort(activity, R.string.add_failed);
			} else if (TOKEN_ERROR == result) {
				T.showShort(activity, R.string.token_error);
			} else if (NO_NETWORKS_FOUND == result) {
				T.showShort(activity, R.string.no_network);
			} else if (ERROR_PARAM == result) {
				T.showShort(activity, R.string.unknown_error);
			} else {
				T.showShort(activity, R.string.add_failed);
			}
			
		}
	} // END AddTranslatorTask class

}
