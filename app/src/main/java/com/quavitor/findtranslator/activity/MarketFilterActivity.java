/*
 * Filter screen with four rows: order type, source language, target language and industry, each
 * starting as "all". Tapping a row opens SelectListActivity for a result under a request code.
 * onActivityResult stores the chosen id at that row's index in ids and refreshes the row's text.
 * The filter button passes ids to FilterResultActivity and closes this screen.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MarketFilterActivity extends Activity {
	private Activity activity;

	private ListView lvList;
	private Button btnCancel;
	private Button btnOk;

	/**
	 * One id per row, indexed by list position; -1 is the starting value, shown as "all".
	 */
	private int[] ids;
	private List<ListItem> itemList;
	private TextItemAdapter itemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_filter);
		initVariable();
		initView();
		setListeners();
		bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks leave the old value. Request codes map back to rows: 18 to 0, 0 to 1, 1
		// to 2, 5 to 3. A missing "id" extra stores -1.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				ids[1] = data.getIntExtra("id", -1);
				itemList.get(1).setContent(Tools.getLanguage(ids[1]));
				itemAdapter.notifyDataSetChanged();
				break;
			case 1:
				ids[2] = data.getIntExtra("id", -1);
				itemList.get(2).setContent(Tools.getLanguage(ids[2]));
				itemAdapter.notifyDataSetChanged();
				break;
			case 5:
				ids[3] = data.getIntExtra("id", -1);
				itemList.get(3).setContent(Tools.getIndustry(ids[3]));
				itemAdapter.notifyDataSetChanged();
				break;
			case 18:
				ids[0] = data.getIntExtra("id", -1);
				itemList.get(0).setContent(Tools.getOrderType(ids[0]));
				itemAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	private void initVariable() {
		activity = this;
		// All four ids start at -1, matching the "all" text each row shows.
		ids = new int[4];
		ids[0] = -1;
		ids[1] = -1;
		ids[2] = -1;
		ids[3] = -1;
		itemList = new ArrayList<ListItem>();
		itemAdapter = new TextItemAdapter(activity, initFilterItem(itemList));
	}

	private void initView() {
		lvList = (ListView) findViewById(R.id.lv_filter_list);
		btnCancel = (Button) findViewById(R.id.btn_header_cancel);
		btnOk = (Button) findViewById(R.id.btn_header_filter);
	}

	private void setListeners() {
		lvList.setOnItemClickListener(itemClickListener);
		btnCancel.setOnClickListener(onClickListener);
		btnOk.setOnClickListener(onClickListener);
	}

	private void bindData() {
		lvList.setAdapter(itemAdapter);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (parent.getId() == R.id.lv_filter_list) {
				// list position -> selection list request code
				switch (position) {
				case 0:
					// For example, tapping row 0 sends code 18, and onActivityResult writes the
					// answer to ids[0].
					startActivity(SelectListActivity.class, 18);
					break;
				case 1:
					startActivity(SelectListActivity.class, 0);
					break;
				case 2:
					startActivity(SelectListActivity.class, 1);
					break;
				case 3:
					startActivity(SelectListActivity.class, 5);
					break;
				}
			}
		}
	};

	/**
	 * Rows are added in the same order as the ids indexes, so position n always pairs with ids[n].
	 */
	private List<ListItem> initFilterItem(List<ListItem> itemList) {
		ListItem item = new ListItem();
		item.setLabel(getString(R.string.order_type));
		item.setContent(getString(R.string.common_all));
		itemList.add(item);
		item = new ListItem();
		item.setLabel(getString(R.string.src_language));
		item.setContent(getString(R.string.common_all));
		itemList.add(item);
		item = new ListItem();
		item.setLabel(getString(R.string.dest_language));
		item.setContent(getString(R.string.common_all));
		itemList.add(item);
		item = new ListItem();
		item.setLabel(getString(R.string.doc_industry));
		item.setContent(getString(R.string.common_all));
		itemList.add(item);
		return itemList;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_cancel:
				MarketFilterActivity.this.finish();
				break;
			case R.id.btn_header_filter:
				Intent filterIntent = new Intent(activity, FilterResultActivity.class);
				// Passes the whole array, including any -1 entries, as an int array extra.
				filterIntent.putExtra("ids", ids);
				startActivity(filterIntent);
				// Finishing here keeps this screen out of the back stack.
				MarketFilterActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * Passes the request code and isAddAll as extras, and uses the same code to route the result
	 * back in onActivityResult.
	 */
	private void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("isAddAll", true);
		startActivityForResult(intent, requestCode);
	}
}
