/*
 * Feeds a list of ListItem rows into a ListView, each row showing a label, a content text and a
 * thumbnail loaded from the item's URL through the shared Universal Image Loader. Rows are built
 * once per position and kept in a position-keyed cache, so getView inflates only on the first
 * request for a position and afterwards returns the stored row.
 */
package com.quavitor.findtranslator.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.ListItem;

import java.util.List;

public class ShowCertAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private List<ListItem> list;
  /**
   * Row views keyed by list position; entries are never removed, so after setData each position
   * reuses the row already built for it.
   */
  private SparseArray<View> views;
  private DisplayImageOptions options;
  private ImageLoader imageLoader;

  public ShowCertAdapter(Context context, List<ListItem> list) {
    super();
    this.list = list;
    this.inflater = LayoutInflater.from(context);
    views = new SparseArray<>();
    imageLoader = ImageLoader.getInstance();
    // The same default avatar drawable is shown while loading, for an empty URI and on failure;
    // images are cached in memory and on disk and decoded as RGB_565, which takes two bytes per
    // pixel instead of four.
    options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_default_avatar)
        .showImageForEmptyUri(R.drawable.ic_default_avatar)
        .showImageOnFail(R.drawable.ic_default_avatar)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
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
    // Returns the position itself rather than the ListItem stored there.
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

    // The recycled view passed in is ignored; only the position cache decides whether a new row is
    // inflated.
    if (views.get(pos) == null) {
      view = inflater.inflate(R.layout.list_item_add_cert, viewGroup, false);
      holder = new ViewHolder();
      holder.label = (TextView) view.findViewById(R.id.tv_item_label);
      holder.content = (TextView) view.findViewById(R.id.tv_item_content);
      holder.ivThumbnails = (ImageView) view.findViewById(R.id.iv_item_thumbnails);
      views.put(pos, view);
      view.setTag(holder);
    } else {
      view = views.get(pos);
      holder = (ViewHolder) view.getTag();
    }

    // A null or empty URL starts no load, so the thumbnail keeps whatever the layout or an earlier
    // load for this cached row put there.
    if (!TextUtils.isEmpty(item.getUrl())) {
      imageLoader.displayImage(item.getUrl(), holder.ivThumbnails, options);
    }

    holder.label.setText(item.getLabel());
    holder.content.setText(item.getContent());

    return view;
  }

  private class ViewHolder {
    TextView label;
    TextView content;
    ImageView ivThumbnails;
  }

}
