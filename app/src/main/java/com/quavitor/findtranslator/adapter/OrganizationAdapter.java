/*
 * Shows one text line per Resource, its label, using the list_item_view layout. Each position's
 * view is inflated once and stored in a SparseArray with a holder tag. Later calls reuse it and
 * only reset the text, without touching convertView.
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
import com.quavitor.findtranslator.database.Resource;

import java.util.List;

public class OrganizationAdapter extends BaseAdapter {
	private List<Resource> list;
	private LayoutInflater inflater;
	/**
	 * Position-keyed views that persist through setData.
	 */
	private SparseArray<View> views;

	public OrganizationAdapter(Context context, List<Resource> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.views = new SparseArray<View>();
	}

	/**
	 * Swaps the list; notifyDataSetChanged is still required.
	 */
	public void setData(List<Resource> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index rather than the Resource.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Resource org = list.get(position);
		View itemView;
		ViewHolder holder;
		if (views.get(position) == null) {
			itemView = inflater.inflate(R.layout.list_item_view,
					parent, false);
			holder = new ViewHolder();
			holder.item = (TextView) itemView
					.findViewById(R.id.tv_item_view);
			views.put(position, itemView);
			itemView.setTag(holder);
		} else {
			itemView = views.get(position);
			holder = (ViewHolder) itemView.getTag();
		}
		// The label is rebound on every call, so a cached view shows the current list's item at
		// that position.
		holder.item.setText(org.getLabel());
		return itemView;
	}

	private class ViewHolder {
		TextView item;
	}
}
