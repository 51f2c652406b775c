/*
 * Feeds a list view with rows that show a label, a content text and a thumbnail bitmap from each
 * ListItem. Each position is inflated once and kept in a SparseArray, so later getView calls reuse
 * that view and only rebind its three fields; the convertView offered by the list is never used.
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

public class AddCertAdapter extends BaseAdapter {
	private List<ListItem> list;
	private LayoutInflater inflater;
	/**
	 * Row cache keyed by position. Entries are never removed, so after setData the old views stay
	 * and are rebound with the new item at the same index.
	 */
	private SparseArray<View> views;

	public AddCertAdapter(Context context,List<ListItem> list) {
		super();
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.views = new SparseArray<View>();
	}

	/**
	 * Only swaps the reference; notifyDataSetChanged is still needed for the list to redraw.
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
		// Returns the position as a boxed Integer rather than the ListItem, so getItem gives back
		// the index.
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
		// On a cache miss the row is inflated without attaching it to parent, since the list
		// attaches it itself. The holder is stored as the tag so a later hit can reach the child
		// views without findViewById.
		if (views.get(position) == null) {
			itemView = inflater.inflate(R.layout.list_item_add_cert, parent,
					false);
			holder = new ViewHolder();
			holder.label = (TextView) itemView
					.findViewById(R.id.tv_item_label);
			holder.content = (TextView) itemView
					.findViewById(R.id.tv_item_content);
			holder.ivThumbnails = (ImageView) itemView
					.findViewById(R.id.iv_item_thumbnails);
			views.put(position, itemView);
			itemView.setTag(holder);
		} else {
			itemView = views.get(position);
			holder = (ViewHolder) itemView.getTag();
		}
		holder.label.setText(item.getLabel());
		holder.content.setText(item.getContent());
		holder.ivThumbnails.setImageBitmap(item.getBitmap());
		return itemView;
	}

	private class ViewHolder {
		TextView label;
		TextView content;
		ImageView ivThumbnails;
	}

}
