/*
 * Shows an account-balance menu whose rows depend on the logged-in user's status: status 0 gets
 * balance and top-up, any other status gets balance, incomings, top-up and withdraw. onCreate
 * builds the row list and the adapter, then binds them to the ListView. Each onStart runs
 * BalanceTask, which asks the server for the figures and writes them into the first one or two
 * rows of menuItems. On success it then refreshes the adapter on the UI thread. Tapping the top-up
 * row, whose position differs by status, opens TopupActivity.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.BalanceMenuAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceMenuActivity extends Activity {

	private final String TAG = "BalanceActivity";
	/** Activity **/
	private Activity activity;
	/** Listview **/
	private ListView lvMenu;
	/** Adapter **/
	private BalanceMenuAdapter menuAdpater;
	/** Listitem List **/
	private List<ListItem> menuItems;
	/** UserLogin Information **/
	private UserLogin userLogin;

	/**
	 * The order matters: initVariabel sets activity and menuAdpater, which initView's HeaderView
	 * and bindData use, and setListener needs lvMenu from initView.
	 */
	@Override
	@TargetApi(19)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		initVariabel();
		initView();
		setListener();
		bindData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Running here rather than in onCreate reloads the figures each time the screen becomes
		// visible again, for example after returning from TopupActivity.
		new BalanceTask().execute();
	}

	/**
	 * Initialize variable
	 */
	private void initVariabel() {
		activity = this;
		// userLogin.getStatus() is read here, again in the click listener and again in
		// BalanceTask, so all three choose the same row layout.
		userLogin = App.getInstance().getUserLogin(BalanceMenuActivity.this);
		menuItems = new ArrayList<ListItem>();
		// status 0 is a customer, anything else a translator
		if (userLogin.getStatus() == 0) {
			menuAdpater = new BalanceMenuAdapter(activity, initCustomerMenuItem(menuItems));
		} else {
			menuAdpater = new BalanceMenuAdapter(activity, initTranslatorMenuItem(menuItems));
		}
	}

	/**
	 * Initialize view
	 */
	private void initView() {
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.account_balance);
		lvMenu = (ListView) findViewById(R.id.lv_balance_menu);
	}

	/**
	 * Set Listener
	 */
	private void setListener() {
		lvMenu.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Bind Data
	 */
	private void bindData() {
		lvMenu.setAdapter(menuAdpater);
	}

	/**
	 * Initialize Customer's menu item
	 */
	private List<ListItem> initCustomerMenuItem(List<ListItem> items) {
		ListItem balanceItem = new ListItem();
		balanceItem.setLabel(getString(R.string.account_balance));
		// "-.--" stays visible until BalanceTask succeeds and replaces it with a formatted amount.
		balanceItem.setContent("-.--");
		balanceItem.setDetail(true);
		items.add(balanceItem);
		ListItem topupItem = new ListItem();
		topupItem.setLabel(getString(R.string.common_topup));
		topupItem.setContent("");
		items.add(topupItem);
		return items;
	}
	
	/**
	 * Row order is fixed: index 0 balance and index 1 incomings are overwritten by BalanceTask,
	 * index 2 is top-up, and index 3 is withdraw, for which the click listener has no branch.
	 */
	private List<ListItem> initTranslatorMenuItem(List<ListItem> items) {
		ListItem balanceItem = new ListItem();
		balanceItem.setLabel(getString(R.string.account_balance));
		balanceItem.setContent("-.--");
		balanceItem.setDetail(true);
		items.add(balanceItem);
		ListItem accountItem = new ListItem();
		accountItem.setLabel(getString(R.string.order_incomings));
		accountItem.setContent("-.--");
		accountItem.setDetail(true);
		items.add(accountItem);
		ListItem topupItem = new ListItem();
		topupItem.setLabel(getString(R.string.common_topup));
		topupItem.setContent("");
		items.add(topupItem);
		ListItem withdrawalDepositItem = new ListItem();
		withdrawalDepositItem.setLabel(getString(R.string.withdraw_deposit));
		withdrawalDepositItem.setContent("");
		items.add(withdrawalDepositItem);
		return items;
	}

	/**
	 * Listitem Click Listener
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions mirror the lists built above: top-up is row 1 for customers and row 2 for
			// translators; other rows do nothing when tapped.
			if (userLogin.getStatus() == 0) {
				if(position == 1) {
					Intent topupIntent = new Intent(activity, TopupActivity.class);
					activity.startActivity(topupIntent);
				}
			} else {
				if(position == 2) {
					Intent topupIntent = new Intent(activity, TopupActivity.class);
					activity.startActivity(topupIntent);
				}
			}
		}
	};

	/**
	 * Task for getting latest balance information
	 *
	 */
	private class BalanceTask extends AsyncTask<String, Integer, Integer> {

		/** Result SUCCESS **/
		private final int SUCCESS = 0;
		/** Result FAILUER **/
		private final int FAILUER = 1;
		/** Result TOKEN ERROR **/
		private final int TOKEN_ERROR = 2;
		/** Result NO_NETWORKS_FOUND **/
		private final int NO_NETWORKS_FOUND = 3;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			// Without a connection the task ends before any server call and onPostExecute shows
			// the no-network message.
			if(!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			ArrayList<Object> propertyValues = new ArrayList<Object>();
			String methodName = "getBalance";
			propertyValues.add(userLogin.getToken());
			// The parameter names are paired with propertyValues by position, so "token" takes the
			// token added just above.
			String resultString = GsoapUtils.call(activity, methodName, new String []{"token"}, propertyValues);
			// A null or empty reply counts as a failure.
			if(TextUtils.isEmpty(resultString)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			}
			L.i(TAG, methodName + " " + resultString);
			try {
				JSONObject json = new JSONObject(resultString);
				int code = json.optInt("result");
				if(code == 0) {
					double balance = json.optDouble("balance");
					// Writes into the row object from the background thread; the list only redraws
					// once onPostExecute calls notifyDataSetChanged, e.g. a balance of 12.5 shows
					// as "12.50".
					menuItems.get(0).setContent(String.format("%.2f", balance));
					// Only non-customers have the incomings row at index 1, so customers skip this
					// read.
					if(userLogin.getStatus() != 0) {
						double incomings = json.optDouble("accounts");
						menuItems.get(1).setContent(String.format("%.2f", incomings));
					}
					return SUCCESS;
				} else if(code == 104) {
					return TOKEN_ERROR;
				} else if(code == 100) {
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
			}
			// Reached for any result code other than 0, 104 or 100, and after a JSON parse error.
			return FAILUER;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only SUCCESS, FAILUER and NO_NETWORKS_FOUND have a branch here; TOKEN_ERROR leaves
			// the screen as it is.
			if(result == SUCCESS) {
				menuAdpater.notifyDataSetChanged();
			} else if(result == FAILUER){
				T.showShort(activity, R.string.load_failed);
			} else if(result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
}
