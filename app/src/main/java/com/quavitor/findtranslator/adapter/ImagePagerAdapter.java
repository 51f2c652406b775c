/*
 * Feeds a ViewPager with banner pages: one ImageView per ad, filled through ImageLoader, that
 * opens the ad's URL when tapped. In loop mode the pager is told there are Integer.MAX_VALUE
 * pages, and instantiateItem maps each position onto the ads with a remainder. setData swaps in a
 * new copy, after which the caller must call notifyDataSetChanged so that getItemPosition can make
 * the pager rebuild every page.
 */
package com.quavitor.findtranslator.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitor.findtranslator.model.AdLink;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告轮播：每页显示一张广告图片，点击打开广告链接。循环时页数为 Integer.MAX_VALUE，按广告数取模。
 * 持有列表的副本：调用方在后台线程改写自己的列表，页数只在 setData 后改变
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private List<AdLink> adLinks;
    private boolean isInfiniteLoop;

    public ImagePagerAdapter(Context context, List<AdLink> adLinks) {
        this.context = context;
        this.adLinks = new ArrayList<AdLink>(adLinks);
    }

    /**
     * Returns this so it can be chained onto the constructor; set it before the pager first reads
     * getCount.
     */
    public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }

    public void setData(List<AdLink> adLinks) {
        this.adLinks = new ArrayList<AdLink>(adLinks);
    }

    @Override
    public int getCount() {
        // Reporting zero pages for an empty list keeps instantiateItem from taking a remainder by
        // zero.
        if (adLinks == null || adLinks.isEmpty()) {
            return 0;
        }
        // For example, 3 ads in loop mode give 2147483647 pages, so the user can keep swiping in
        // one direction.
        return isInfiniteLoop ? Integer.MAX_VALUE : adLinks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** 数据更新后重建所有页面 */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 3 ads, position 7 shows ad 7 % 3 = 1, which is the second ad. Outside loop mode
        // positions stay below the size, so the remainder changes nothing.
        final AdLink adLink = adLinks.get(position % adLinks.size());
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(adLink.getImagePath(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an ad with no URL does nothing.
                if (!TextUtils.isEmpty(adLink.getUrl())) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink.getUrl())));
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem returned, which the pager passes back as
        // object.
        container.removeView((View) object);
    }
}
