/*
 * Shows rows of an icon and a label, where the ListItem's id is used as the drawable resource for
 * the icon. Rows are inflated from list_item_personal once per position and cached in a
 * SparseArray with a holder tag. Each getView call rebinds the icon and the label.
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

public class ImageItemAdapter extends BaseAdapter {
	/**
	 * Cache by position that survives setData, so a replaced list rebinds the existing rows.
	 */
	private SparseArray<View> views;
	private List<ListItem> list;
	private LayoutInflater inflater;

	public ImageItemAdapter(Context context, List<ListItem> list) {
		super();
		this.views = new SparseArray<View>();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the reference; notifyDataSetChanged is needed to redraw.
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
		// Returns the index, not the ListItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem data = list.get(position);
		View view;
		ViewHolder holder;
		if (views.get(position) == null) {
			view = inflater.inflate(R.layout.list_item_personal, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) view.findViewById(R.id.iv_item_icon);
			holder.tvLabel = (TextView) view.findViewById(R.id.tv_item_label);
			views.put(position, view);
			view.setTag(holder);
		} else {
			view = views.get(position);
			holder = (ViewHolder) view.getTag();
		}
		// The value from getId is handed to setImageResource, so it is resolved as a drawable
		// resource id.
		holder.ivIcon.setImageResource(data.getId());
		holder.tvLabel.setText(data.getLabel());
		return view;
	}

	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvLabel;
	}
}
