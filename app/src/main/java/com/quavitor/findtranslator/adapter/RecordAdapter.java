/*
 * Turns a list of Record objects into ListView rows, inflating each position's row once and
 * caching it in a SparseArray keyed by position. getView takes the Record at a position, reuses or
 * inflates that position's row, and then fills all four TextViews through the ViewHolder.
 * getStatus and getDuration turn the raw integers into strings from the Context's resources.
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
import com.quavitor.findtranslator.model.Record;

import java.util.List;

/**
 * Lists call records for a ListView, one row per Record, showing nickname, direction, start time
 * and a formatted duration.
 */
public class RecordAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private List<Record> list;
  private Context context;
  /**
   * Holds one inflated row per list position for the adapter's lifetime. The convertView that the
   * ListView passes to getView is not used.
   */
  private SparseArray<View> views;

  public RecordAdapter(Context context, List<Record> list) {
    super();
    views = new SparseArray<>();
    this.context = context;
    this.list = list;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Only replaces the list reference. Rows already cached in views stay and are filled with the
   * new list's records on the next getView for their position.
   */
  public void setData(List<Record> list) {
    this.list = list;
  }

  @Override
  public int getCount() {
    // The list must be non-null, and getView indexes this same list by position.
    return list.size();
  }

  @Override
  public Object getItem(int pos) {
    // Returns the position itself, not the Record at that position.
    return pos;
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public View getView(int pos, View view, ViewGroup viewGroup) {
    Record record = list.get(pos);
    ViewHolder holder;

    // 有null的话，先加载，再存入数组
    if (views.get(pos) == null) {
      view = inflater.inflate(R.layout.list_item_record, viewGroup, false);
      holder = new ViewHolder();
      holder.nickname = (TextView) view.findViewById(R.id.tv_record_item_nickname);
      holder.status = (TextView) view.findViewById(R.id.tv_record_item_id);
      holder.datetime = (TextView) view.findViewById(R.id.tv_record_item_datetime);
      holder.duration = (TextView) view.findViewById(R.id.tv_record_item_duration);
      views.put(pos, view);
      view.setTag(holder);
    } else {
      view = views.get(pos);
      holder = (ViewHolder) view.getTag();
    }

    holder.nickname.setText(record.getNickname());
    holder.status.setText(getStatus(record.getStatus()));
    holder.datetime.setText(record.getStartTime());
    holder.duration.setText(getDuration(record.getDuration()));

    return view;
  }

  /**
   * Status 0 shows the caller text and 1 the called text; any other value shows the same text as
   * 0.
   */
  private String getStatus(int status) {
    String text;
    switch (status) {
      case 0:
        text = context.getString(R.string.common_caller);
        break;
      case 1:
        text = context.getString(R.string.common_called);
        break;
      default:
        text = context.getString(R.string.common_caller);
        break;
    }
    return text;
  }

  /**
   * Splits a count of seconds into hours, minutes and seconds, leaving out zero units above
   * seconds. E.g. 3725 gives 1 hour 2 min 5 sec; 45 gives only 45 sec.
   */
  private String getDuration(int duration) {
    int second = duration % 60;
    int mins = duration / 60;
    int hours = mins / 60;
    String text = String.valueOf(second) + context.getString(R.string.common_sec);
    // Minutes show only when nonzero after whole hours are removed. For 3600 seconds, hours is 1
    // and mins is 60, so the text is 1 hour then 0 sec, with no minutes.
    if (mins % 60 > 0) {
      text = String.valueOf(mins % 60) + context.getString(R.string.common_min) + text;
    }
    if (hours > 0) {
      text = String.valueOf(hours % 60) + context.getString(R.string.common_hour) + text;
    }
    return text;
  }

  private static class ViewHolder {
    TextView nickname;
    TextView status;
    TextView datetime;
    TextView duration;
  }

}
