/*
 * Backs a ListView of label and content rows, where an item whose content is exactly the string
 * "document" shows a document icon in place of the content text. It caches one inflated row per
 * position and reuses it on later getView calls, ignoring the recycled view the ListView supplies.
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

public class TextItemAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private List<ListItem> list;
  private SparseArray<View> views;

  public TextItemAdapter(Context context, List<ListItem> list) {
    super();
    this.list = list;
    this.inflater = LayoutInflater.from(context);
    views = new SparseArray<>();
  }

  public void setData(List<ListItem> list) {
    this.list = list;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Object getItem(int pos) {
    return pos;
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public View getView(int pos, View view, ViewGroup viewGroup) {
    ListItem item = list.get(pos);
    ViewHolder holder;

    // On the first request for this position, inflate the row, bind the holder and store the row
    // so later calls skip inflation.
    if (views.get(pos) == null) {
      view = inflater.inflate(R.layout.list_item_text, viewGroup, false);
      holder = new ViewHolder();
      holder.label = (TextView) view.findViewById(R.id.tv_item_label);
      holder.content = (TextView) view.findViewById(R.id.tv_item_content);
      holder.doc = (ImageView) view.findViewById(R.id.iv_item_doc);
      views.put(pos, view);
      view.setTag(holder);
    } else {
      view = views.get(pos);
      holder = (ViewHolder) view.getTag();
    }

    holder.label.setText(item.getLabel());
    // Each branch sets both visibilities because a cached row may have been shown in the other
    // mode for a list passed earlier to setData.
    if ("document".equals(item.getContent())) {
      holder.content.setVisibility(View.GONE);
      holder.doc.setVisibility(View.VISIBLE);
    } else {
      holder.content.setVisibility(View.VISIBLE);
      holder.doc.setVisibility(View.GONE);
      holder.content.setText(item.getContent());
    }

    return view;
  }

  private class ViewHolder {
    TextView label;
    TextView content;
    ImageView doc;
  }

}
