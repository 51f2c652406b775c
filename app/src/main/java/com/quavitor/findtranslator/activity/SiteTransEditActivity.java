/*
 * Specialises TransEditBaseActivity for an order shown as a number field plus two language rows.
 * bindData fills etNumber from order and appends language A and B rows built from the order's
 * source and destination languages. Tapping either row starts SelectListActivity for a result,
 * using the row position as both the requestCode extra and the request code.
 */
package com.quavitor.findtranslator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.Tools;

import java.util.List;

public class SiteTransEditActivity extends TransEditBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_trans_edit);

		initVariable();
		initView();
		setListeners();
		bindData();
	}

	@Override
	protected void initVariable() {
		super.initVariable();
		// Set after super.initVariable so this value replaces whatever the base assigned.
		TAG = "FragmentDemandSiteTrans";
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		lvTopItem.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void bindData() {
		super.bindData();

		if (null != order) {
			// The int cast drops any fractional part before display.
			etNumber.setText(String.valueOf((int) order.getNumber()));
		}
		
		// initTopItem appends to topItemList rather than replacing it, so each call adds two more
		// rows.
		initTopItem(topItemList);
		topItemAdapter.notifyDataSetChanged();
	}

	private List<ListItem> initTopItem(List<ListItem> listItem) {
		ListItem itemSrc = new ListItem();
		itemSrc.setLabel(getString(R.string.language_a));
		itemSrc.setContent(Tools.getLanguage(order.getSrcLang()));
		listItem.add(itemSrc);

		ListItem itemDes = new ListItem();
		itemDes.setLabel(getString(R.string.language_b));
		itemDes.setContent(Tools.getLanguage(order.getDesLang()));
		listItem.add(itemDes);

		return listItem;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent.getId() == R.id.lv_demand_top) {
				Intent intent = new Intent(activity, SelectListActivity.class);

				// Both codes map to the language list in SelectListActivity, which returns the
				// chosen resid under the id extra; the request code tells the two rows apart.
				switch (position) {
				case 0:
					intent.putExtra("requestCode", 0);
					startActivityForResult(intent, 0);
					break;
				case 1:
					intent.putExtra("requestCode", 1);
					startActivityForResult(intent, 1);
					break;
				}
			}
		}
	};
}
