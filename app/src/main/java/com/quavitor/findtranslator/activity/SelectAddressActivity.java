/*
 * Picks a province and city through SelectListActivity and takes a typed detailed address, then
 * returns the province id, city id and detail text to the caller. Row 0 of addressMenu holds the
 * province and row 1 holds the city. Picking a province resets the city row, and the city picker
 * is opened with the current province, so the city follows the province.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地址
 */
public class SelectAddressActivity extends Activity {
	private HeaderView header;
	private EditText etDetailedAddress;
	private ListView lvAddressMenu;

	private int provinceid;
	private int cityid;

	private List<ListItem> addressMenu;
	private TextItemAdapter menuAddapter;

	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		@Override
		public void onSumit(View view) {
			Intent resultIntent = new Intent();
			// Ids are read from the menu rows, which onActivityResult updates, not from the
			// provinceid and cityid fields.
			resultIntent.putExtra("province", addressMenu.get(0).getId());
			resultIntent.putExtra("city", addressMenu.get(1).getId());
			resultIntent.putExtra("detail", etDetailedAddress.getText()
					.toString());
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent.getId() == R.id.lv_address_menu) {
				switch (position) {
				case 0:
					// Request code 28 picks a province, started from the same fixed initial value
					// that initVariable uses; 29 picks a city starting from the current
					// provinceid.
					startActivity(SelectListActivity.class, 28, 106);
					break;
				case 1:
					startActivity(SelectListActivity.class, 29, provinceid);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		initVariable();
		initView();
		setListener();
		bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or one with no data leaves both rows unchanged.
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
			case 28:
				// A missing "id" extra gives 0.
				provinceid = data.getIntExtra("id", 0);
				addressMenu.get(0).setId(provinceid);
				addressMenu.get(0).setContent(Tools.getCity(provinceid));
				// Choosing a province replaces the city row with the id and text Tools derives
				// from the new province, so an older city choice never stays paired with a new
				// province.
				addressMenu.get(1).setId(Tools.getIdByParent(provinceid));
				addressMenu.get(1).setContent(Tools.getCityByParent(provinceid));
				menuAddapter.notifyDataSetChanged();
				break;
			case 29:
				cityid = data.getIntExtra("id", 0);
				addressMenu.get(1).setId(cityid);
				addressMenu.get(1).setContent(Tools.getCity(cityid));
				menuAddapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	private void initVariable() {
		// cityid is derived from provinceid, so these two lines must stay in this order, and
		// initMenuItem must run after both because it reads them.
		provinceid = Tools.getIdByParent(106);
		cityid = Tools.getIdByParent(provinceid);
		addressMenu = new ArrayList<ListItem>();
		menuAddapter = new TextItemAdapter(this, initMenuItem(addressMenu));
	}

	private void initView() {
		header = new HeaderView(this, findViewById(R.id.id_header_title),
				R.string.setup_address, R.string.common_finish);
		etDetailedAddress = (EditText) findViewById(R.id.et_detailed_address);
		lvAddressMenu = (ListView) findViewById(R.id.lv_address_menu);
	}

	private void setListener() {
		header.setOnHeaderSubmit(onHeaderSubmit);
		lvAddressMenu.setOnItemClickListener(onItemClickListener);
	}

	private void bindData() {
		lvAddressMenu.setAdapter(menuAddapter);
	}

	private List<ListItem> initMenuItem(List<ListItem> addressMenu) {
		ListItem province = new ListItem();
		province.setLabel(getString(R.string.common_province));
		province.setId(provinceid);
		province.setContent(Tools.getCityByParent(106));
		addressMenu.add(province);

		ListItem city = new ListItem();
		city.setId(cityid);
		city.setLabel(getString(R.string.common_city));
		city.setContent(Tools.getCityByParent(provinceid));
		addressMenu.add(city);

		return addressMenu;
	}

	private void startActivity(Class<?> cls, int requestCode, int inital) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("requestCode", requestCode);
		// The extra key is "initial", which the picker reads as its starting value; the request
		// code also goes along as an extra.
		intent.putExtra("initial", inital);
		startActivityForResult(intent, requestCode);
	}
}
