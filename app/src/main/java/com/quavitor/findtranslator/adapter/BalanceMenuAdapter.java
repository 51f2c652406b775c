/*
 * Builds menu rows showing a label, a content string and an icon that appears only on detail
 * items. Each position inflates its view once and caches it in a SparseArray. Every getView call
 * rebinds the text and the icon visibility and ignores convertView.
 */
package com.quavitor.findtranslator.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.ListItem;

import java.util.List;

public class BalanceMenuAdapter extends BaseAdapter {
	private List<ListItem> list;
	private LayoutInflater inflater;
	/**
	 * Position-keyed cache that outlives setData; a new list reuses the views already built for
	 * matching indices.
	 */
	private SparseArray<View> views;

	public BalanceMenuAdapter(Context context, List<ListItem> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.views = new SparseArray<View>();
	}

	/**
	 * Replaces the backing list only; notifyDataSetChanged is still needed to refresh.
	 */
	public void setData(List<ListItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Gives back the index, not the ListItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = list.get(position);
		View itemView;
		ViewHolder holder;
		// On the first request for this position the row is inflated and its child views are kept
		// in a holder tag for later hits.
		if (views.get(position) == null) {
			itemView = inflater.inflate(R.layout.list_item_balance_menu,
					parent, false);
			holder = new ViewHolder();
			holder.label = (TextView) itemView
					.findViewById(R.id.tv_item_label);
			holder.content = (TextView) itemView
					.findViewById(R.id.tv_item_content);
			holder.icon = (ImageView) itemView.findViewById(R.id.iv_item_icon);
			views.put(position, itemView);
			itemView.setTag(holder);
		} else {
			itemView = views.get(position);
			holder = (ViewHolder) itemView.getTag();
		}
		holder.label.setText(item.getLabel());
		holder.content.setText(item.getContent());
		// Non-detail rows hide the icon and detail rows show it, whatever their cached view had.
		if (!item.isDetail()) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
		}
		return itemView;
	}

	private class ViewHolder {
		TextView label;
		TextView content;
		ImageView icon;
	}
}
