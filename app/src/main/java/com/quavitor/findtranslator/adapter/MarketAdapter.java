/*
 * Lists orders as rows showing a type name and a creation time. Tools.getOrderType turns each
 * BaseOrder's type into display text. Rows are inflated once per position, cached in a
 * SparseArray, and rebound on every getView call.
 */
package com.quavitor.findtranslator.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.BaseOrder;
import com.quavitor.findtranslator.utils.Tools;

import java.util.List;

public class MarketAdapter extends BaseAdapter {
	/**
	 * Per-position row cache, created with the field and kept across setData.
	 */
	private SparseArray<View> views = new SparseArray<View>();
	private List<BaseOrder> list;
	private LayoutInflater inflater;

	public MarketAdapter(Context context, List<BaseOrder> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the list but keeps the cached rows; notifyDataSetChanged is needed to refresh.
	 */
	public void setData(List<BaseOrder> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index rather than the BaseOrder.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseOrder data = list.get(position);
		View view;
		ViewHolder holder;
		if (views.get(position) == null) {
			view = inflater
					.inflate(R.layout.list_item_market, parent, false);
			holder = new ViewHolder();
			holder.type = (TextView) view.findViewById(R.id.tv_item_type);
			holder.datetime = (TextView) view.findViewById(R.id.tv_item_datetime);
			views.put(position, view);
			view.setTag(holder);
		} else {
			view = views.get(position);
			holder = (ViewHolder) view.getTag();
		}
		holder.type.setText(Tools.getOrderType(data.getType()));
		// The creation time is shown exactly as the order holds it, with no formatting here.
		holder.datetime.setText(data.getCreateTime());
		return view;
	}

	private static class ViewHolder {
		TextView type;
		TextView datetime;
	}
}
