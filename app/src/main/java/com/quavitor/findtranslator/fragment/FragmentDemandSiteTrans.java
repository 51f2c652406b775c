/*
 * Site-interpretation version of the demand form: it fixes the order type to 2 and shows three top
 * rows, for source language, target language and order type. Tapping a row opens
 * SelectListActivity with the row index as request code. onActivityResult adds handling for codes
 * 2 (order type) and 6 (translator level) to the base's codes 0, 1 and 24.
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

public class FragmentDemandSiteTrans extends FragmentDemandBase {

	/**
	 * Position equals request code, so the reply updates the same row in onActivityResult.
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
			case 2:
				startActivity(SelectListActivity.class, 2);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The init steps must run in this order, because each one uses what the previous one
		// created.
		View view = inflater.inflate(R.layout.fragment_demand_site_trans, container, false);
		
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
		// Row 2 exists only because initTopItem added three rows.
		case 2:
			order.setType(data.getIntExtra("id", -1));
			topItemList.get(2).setContent(Tools.getOrderType(order.getType()));
			topItemAdapter.notifyDataSetChanged();
			break;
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
		
		TAG = "FragmentDemandSiteTrans";
		
		// Type 2 is neither 0 nor 1, so paramCheck requires a whole number of days and SubmitTask
		// parses it as an integer.
		order.setType(2);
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
	 * 现场口译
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
		
		item = new ListItem();
		item.setLabel(getString(R.string.order_type));
		item.setContent(getString(R.string.order_type_2));
		lst.add(item);
		return lst;
	}
}
