/*
 * Shows Resource labels, each with a checkbox whose state comes from a static SparseBooleanArray
 * keyed by position. The constructor replaces that array with one holding false for every current
 * index, so each new adapter clears the selection. All code that reads getIsSelected sees the same
 * shared map. getView only reads the map and never writes it.
 */
package com.quavitor.findtranslator.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.database.Resource;

import java.util.List;

public class MutilChoiceAdapter extends BaseAdapter {
	private List<Resource> list;
	private LayoutInflater inflater;
	private SparseArray<View> views;

	// 用于保存checkBox的选中状态
	private static SparseBooleanArray isSelected;

	public MutilChoiceAdapter(Context context, List<Resource> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.views = new SparseArray<View>();
		isSelected = new SparseBooleanArray();
		// Seeds one false entry per index. SparseBooleanArray.get also returns false for a missing
		// key, so positions added later through setData read as unchecked.
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/**
	 * Does not resize or reset the selection map, so old entries stay keyed by index.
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Resource item = list.get(position);
		View itemView;
		ViewHolder holder;
		if (views.get(position) == null) {
			itemView = inflater.inflate(R.layout.list_item_mutil_choice, parent,
					false);
			holder = new ViewHolder();
			holder.label = (TextView) itemView
					.findViewById(R.id.tv_item_label);
			holder.cbCheck = (CheckBox) itemView.findViewById(R.id.cb_item_choice);
			views.put(position, itemView);
			itemView.setTag(holder);
		} else {
			itemView = views.get(position);
			holder = (ViewHolder) itemView.getTag();
		}
		holder.label.setText(item.getLabel());
		// The checkbox is set from the map on every call, so a cached row shows the latest stored
		// selection once getView runs again.
		holder.cbCheck.setChecked(getIsSelected().get(position));
		return itemView;
	}

	public class ViewHolder {
		public TextView label;
		public CheckBox cbCheck;
	}

	public static SparseBooleanArray getIsSelected() {
		return isSelected;
	}

	/**
	 * Replaces the shared map for every instance at once.
	 */
	public static void setIsSelected(SparseBooleanArray isSelected) {
		MutilChoiceAdapter.isSelected = isSelected;
	}

}
