/*
 * Fills a grid with translator cards built from User records: avatar, name, level, language, and
 * an online-state icon with its text. Avatars that have a URL go through the Universal Image
 * Loader singleton, using shared options with a default placeholder and memory plus disk caching.
 * An empty avatar falls back to a local drawable. Each cell is inflated once per position, cached
 * in a SparseArray, and all its fields are rebound on every call.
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
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.utils.Tools;

import java.util.List;

public class GridTransAdapter extends BaseAdapter {
	private Context context;
	private List<User> list;
	private LayoutInflater inflater;
	/**
	 * Position-keyed cell cache, never cleared, so setData reuses the cells already built for
	 * indices seen before.
	 */
	private SparseArray<View> views = new SparseArray<View>();
	/**
	 * Shared ImageLoader singleton; it has to be initialised with a configuration before
	 * displayImage is called.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GridTransAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(this.context);
		this.imageLoader = ImageLoader.getInstance();
		// Built once per adapter and reused for every avatar. RGB_565 drops alpha and uses half
		// the memory per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default_avatar) // 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.ic_default_avatar)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_default_avatar) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型
		.build(); 
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	/**
	 * Swaps the list only; call notifyDataSetChanged afterwards.
	 */
	public void setData(List<User> list) {
		this.list = list;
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
		User data = this.list.get(position);
		View view;
		ViewHolder holder;
		if (views.get(position) == null) {
			view = inflater
					.inflate(R.layout.grid_item_translator, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) view
					.findViewById(R.id.iv_grid_item_image);
			holder.name = (TextView) view.findViewById(R.id.tv_grid_item_name);
			holder.level = (TextView) view
					.findViewById(R.id.tv_grid_item_level);
			holder.language = (TextView) view
					.findViewById(R.id.tv_grid_item_language);
			holder.state = (TextView) view
					.findViewById(R.id.tv_grid_item_state);
			holder.icon = (ImageView) view.findViewById(R.id.iv_grid_item_state);
			views.put(position, view);
			view.setTag(holder);
		} else {
			view = views.get(position);
			holder = (ViewHolder) view.getTag();
		}
		// A null or empty avatar string skips the loader and sets the ic_boy drawable directly, so
		// the loader's empty-URI placeholder is not used here.
		if (!TextUtils.isEmpty(data.getAvatar())) {
			imageLoader.displayImage(data.getAvatar(), holder.avatar, options);
		} else {
			holder.avatar.setImageResource(R.drawable.ic_boy);
		}
		// Labels are built by plain concatenation, e.g. the label_name string followed directly by
		// the user's name, with no separator added here.
		holder.name.setText(context.getString(R.string.label_name)
				+ data.getName());
		holder.level.setText(Tools.getTranslatorLevel(data.getTranslatorLevel()));
		holder.language.setText(context.getString(R.string.label_language)
				+ Tools.getLanguageStr(data.getLanguage()));
		// state: 0 offline, 1 online, 2 busy
		switch (Integer.parseInt(data.getState())) {
		case 0:
			holder.icon.setImageResource(R.drawable.ic_state_offline);
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.ic_state_online);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.ic_state_busy);
			break;
		default:
			holder.icon.setImageResource(R.drawable.ic_state_online);
			break;
		}
		// The state is parsed a second time and passed to Tools.getStateStr for the text.
		holder.state.setText(Tools.getStateStr(Integer.parseInt(data.getState())));
		return view;
	}

	private class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView level;
		TextView language;
		TextView state;
		ImageView icon;
	}

}
