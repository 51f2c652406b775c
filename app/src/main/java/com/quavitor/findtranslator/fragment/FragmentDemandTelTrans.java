/*
 * Telephone-interpretation version of the demand form: it fixes the order type to 1 and shows only
 * the two language rows. Tapping either row opens SelectListActivity with request code 0 or 1. On
 * top of the base's result handling it adds only code 6, the translator level.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.SelectListActivity;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.Tools;

import java.util.List;

public class FragmentDemandTelTrans extends FragmentDemandBase {

	/**
	 * Only rows 0 and 1 exist, so any other position falls to default.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getId() != R.id.lv_demand_top) return;
			switch (position) {
			case 0:
				startActivity(SelectListActivity.class, 0);
				break;
			case 1:
				startActivity(SelectListActivity.class, 1);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same fixed order of init steps as the other demand fragments, since each step uses what
		// the previous one created.
		View view = inflater.inflate(R.layout.fragment_demand_tel_trans, container, false);
		
		initVariable();
		
		initView(view);
		
		setListeners();
		
		bindData();
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
		case 6:
			order.setTranslatorLevel(data.getIntExtra("id", -1));
			tvLevel.setText(Tools.getTranslatorLevel(order.getTranslatorLevel()));
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void initVariable() {
		super.initVariable();
		
		TAG = "FragmentDemandTelTrans";
		
		// Type 1 makes paramCheck skip the number field entirely; SubmitTask still parses it as an
		// integer when it is non-empty, leaving 0 on failure.
		order.setType(1);
	}
	
	@Override
	protected void initView(View view) {
		super.initView(view);
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		
		lvTopItem.setOnItemClickListener(onItemClickListener);
	}
	
	@Override
	protected void bindData() {
		super.bindData();
		
		initTopItem(topItemList);
		topItemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds rows 0 and 1, the indices the base onActivityResult writes language names into.
	 */
	private List<ListItem> initTopItem(List<ListItem> lst) {
		ListItem item = new ListItem();
		item.setLabel(getString(R.string.language_a));
		item.setContent(getString(R.string.common_chinese));
		lst.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.language_b));
		item.setContent(getString(R.string.common_english));
		lst.add(item);
		return lst;
	}
}
