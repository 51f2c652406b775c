/*
 * Shows a paged list of market orders loaded from the server and refreshed by pull gestures.
 * Pulling down resets pageIndex to 1, and pulling up advances it. Either way a MarketTask calls
 * getMarketList off the main thread and parses the JSON reply into BaseOrder objects. Back on the
 * main thread, the task either replaces or extends orderList and then refreshes the adapter.
 * pageIndex and orderList are shared by the listeners and the task, and tapping a row opens that
 * order's details by its id.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.MarketFilterActivity;
import com.quavitor.findtranslator.activity.OrderDetailActivity;
import com.quavitor.findtranslator.adapter.MarketAdapter;
import com.quavitor.findtranslator.model.BaseOrder;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMarket extends Fragment
{
	private final String TAG = "FragmentMarket";
	
	private Activity activity;
	private Button btnFilter;
	private PullToRefreshListView listView;
	
	/**
	 * Holds the 1-based number of the page last requested. Page 1 means the list is rebuilt rather
	 * than appended to.
	 */
	private int pageIndex;
	/**
	 * Backs the adapter. A page-1 load swaps in a new list, so the list is passed to the adapter
	 * again after every successful load.
	 */
	private List<BaseOrder> orderList;
	private MarketAdapter adapter;
	private UserLogin userLogin;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_market, container, false);
		initVariable();
		initView(view);
		setListeners();
		bindData();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
	}

	/**
	 * Initialize variables
	 */
	private void initVariable()
	{
		pageIndex = 1;
		activity = getActivity();
		orderList = new ArrayList<BaseOrder>();
		adapter = new MarketAdapter(getActivity(), orderList);
		// Read once here, and its token is sent with every market request.
		userLogin = App.getInstance().getUserLogin(activity);
	}

	/**
	 * Initialize views
	 */
	private void initView(View view)
	{
		btnFilter = (Button)view.findViewById(R.id.btn_header_filter);
		listView = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);
	}
	
	/**
	 * Set listeners for views
	 */
	private void setListeners()
	{
		btnFilter.setOnClickListener(onClickListener);
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Bind data from server
	 */
	private void bindData()
	{
		listView.setAdapter(adapter);
		
		// Posted so that the refreshing indicator appears once the list view is laid out. The load
		// itself is started on the next line.
		listView.post(new Runnable()
		{
			@Override
			public void run()
			{
				listView.setRefreshing();
			}
		});
		
		// Starts the first load directly as page 1. The listener never uses its argument, so null
		// is accepted.
		onRefreshListener.onPullDownToRefresh(null);
	}
	
	// Onclicklistener
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// Title filter button
			case R.id.btn_header_filter:
			{
				Intent filterIntent = new Intent(activity, MarketFilterActivity.class);
				startActivity(filterIntent);
				break;
			}
			default:
				break;
			}
		}
	};
	
	// Onitemclicklistener
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id)
		{
			Intent orderIntent = new Intent(activity, OrderDetailActivity.class);
			// position counts the pull-to-refresh header row, so one is subtracted: tapping the
			// first order gives position 1 and orderList.get(0).
			orderIntent.putExtra("orderId", orderList.get(position-1).getId());
			startActivity(orderIntent);
		}
	};
	
	// OnRefreshListener2
	private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>()
	{
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView)
		{
			pageIndex = 1;
			new MarketTask().execute();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			// The task reads pageIndex when it runs, so the new page must be set before execute;
			// for example, 2 becomes 3 here.
			pageIndex = pageIndex + 1;
			new MarketTask().execute();
		}
	};
	
	/**
	 * Load market data task
	 */
	private class MarketTask extends AsyncTask<String, Integer, Integer>
	{
		// Result
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int NO_MORE_DATA = 4;

		/**
		 * Filled only when the result code is 0, and onPostExecute reads it only on SUCCESS.
		 */
		private List<BaseOrder> orders;
		
		@Override
		protected Integer doInBackground(String... params)
		{
			NetUtils netUtils = new NetUtils(activity);
			
			// Query market list
			if (!netUtils.isConnectingToInternet())
			{
				// Checked before any request so that an offline device reports the network problem
				// rather than a general failure.
				return NO_NETWORKS_FOUND;
			}
			else
			{
				String methodName = "getMarketList";
				List<Object> values = new ArrayList<Object>();
				// These values line up by position with the parameter names below: token, page 20,
				// pageindex, then pagesize 20.
				values.add(userLogin.getToken());
				values.add(20);
				values.add(pageIndex);
				values.add(20);
				
				String response = GsoapUtils.call(activity, methodName,
						new String[]{"token", "page", "pageindex", "pagesize"}, values);
				// An empty or null reply counts as a plain failure.
				if (TextUtils.isEmpty(response))
				{
					L.d(TAG, methodName + " failed.");
					return FAILUER;
				}
				else
				{
					L.i(TAG, methodName + " " + response);
					try
					{
						JSONObject jsonObject = new JSONObject(response);
						// Server codes are handled as follows: 0 carries the order list, 104 is a
						// token error and 111 means no more data. Any other code, or a JSON parse
						// error, falls through to FAILUER.
						int result = jsonObject.optInt("result");
						if (result == 0)
						{
							orders = new ArrayList<BaseOrder>();
							JSONArray orderArray = jsonObject.optJSONArray("list");
							for (int i=0; i<orderArray.length(); i++)
							{
								BaseOrder order = new BaseOrder();
								JSONObject orderObject = orderArray.optJSONObject(i);
								// Only the id, type, status and creation time are read from each
								// entry.
								order.setId(orderObject.optString("orderid"));
								order.setType(orderObject.optInt("type"));
								order.setStatus(orderObject.optInt("status"));
								order.setCreateTime(orderObject.optString("createtime"));
								orders.add(order);
							}
							return SUCCESS;
						}
						else if (result == 104)
						{
							return TOKEN_ERROR;
						}
						else if (111 == result)
						{
							return NO_MORE_DATA;
						}
					}
					catch (JSONException e)
					{
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
					}
				}
			}
			return FAILUER;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Ends the refresh indicator whatever the outcome.
			listView.onRefreshComplete();
			// A failed pull-up gives its page back, so the next pull-up asks for it again.
			if (result != SUCCESS && 1 < pageIndex)
			{
				pageIndex--;
			}
			if (result == SUCCESS)
			{
				// Any rollback above applies only to failures, so on success pageIndex still names
				// the page just loaded.
				if (1 == pageIndex)
				{
					// The old list is cleared and replaced by the fresh page. The new list is then
					// passed to setData, so the adapter and the click handler index the same list.
					orderList.clear();
					orderList = orders;
				}
				else
				{
					// Later pages are appended after the rows already shown.
					orderList.addAll(orders);
				}
				
				adapter.setData(orderList);
				adapter.notifyDataSetChanged();
			}
			else if (result == TOKEN_ERROR)
			{
				T.showShort(activity, R.string.token_error);
			}
			else if (result == NO_NETWORKS_FOUND)
			{
				T.showShort(activity, R.string.no_network);
			}
			else if (NO_MORE_DATA == result)
			{
				T.showShort(activity, R.string.no_more_data);
			}
			else
			{
				// FAILUER lands here, including parse errors and unrecognised result codes.
				T.showShort(activity, R.string.load_data_failed);
			}
		}
	}
}
