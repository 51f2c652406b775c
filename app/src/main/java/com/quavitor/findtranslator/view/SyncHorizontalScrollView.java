/*
 * Adds a tab strip to a horizontal scroller, keeping RadioButton tabs, a sliding indicator image,
 * a ViewPager and left/right arrow hints in step. setSomeParam must be called first: it stores the
 * collaborators, sizes tabs and indicator from the screen width, builds the buttons and then
 * attaches the checked-change listener. Checking a tab animates the indicator from its last stored
 * offset, switches the pager page and, when there are more than four tabs, scrolls the strip.
 * onScrollChanged and showAndHideArrow both show or hide the arrows by comparing the scroll offset
 * with the content and screen widths.
 */
package com.quavitor.findtranslator.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quavitor.findtranslator.R;

import java.util.List;

public class SyncHorizontalScrollView extends HorizontalScrollView {

	/* View */
	private Activity mContext;
	// 指示条
	private ImageView navIndicator;
	// 导航标签组
	private RadioGroup navContent;
	// 左右的引导箭头
	private ImageView leftImage, rightImage;
	private ViewPager viewPager;
	private LayoutInflater mInflater;

	/**
	 * Screen width in pixels, taken from the activity's display in setSomeParam; all arrow checks
	 * compare against it.
	 */
	private int windowWitdh = 0;
	/**
	 * Width of each tab and of the indicator: a quarter of the screen width when there are at
	 * least four titles, otherwise an equal share.
	 */
	private int indicatorWidth;
	/** 标题数量 */
	private int titleCount;
	/** 当前指示条左边距 */
	private int currentIndicatorLeft = 0;
	private List<String> titles;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	/**
	 * 设置参数
	 * 
	 * @param viewPager
	 *            viewPager
	 * @param navContent
	 *            导航条
	 * @param titles
	 *            标题
	 * @param leftImage
	 *            左箭头
	 * @param rightImage
	 *            右箭头
	 * @param navIndicator
	 *            指示条
	 * @param context
	 *            上下文
	 */
	public void setSomeParam(ViewPager viewPager, RadioGroup navContent, List<String> titles,
			ImageView leftImage, ImageView rightImage, ImageView navIndicator, Activity context) {
		mContext = context;
		this.viewPager = viewPager;
		this.navContent = navContent;
		this.navIndicator = navIndicator;
		this.titles = titles;
		this.leftImage = leftImage;
		this.rightImage = rightImage;

		/** 获取屏幕的像素尺寸 **/
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWitdh = dm.widthPixels;
		titleCount = titles.size();
		// 此时固定了标题数量4。因为屏幕大小不同。可能会出现奇数等比例的情况。例如3，5.
		// 可能出现最后一个item没有正好处在部分显示期间
		if (titleCount >= 4) {
			// Example: on a 1080 px screen, 6 titles give 270 px tabs, and 3 titles give 360 px
			// tabs that fill the width.
			indicatorWidth = dm.widthPixels / 4;
		} else {
			indicatorWidth = dm.widthPixels / titleCount;
		}
		// 根据标题的数量动态改变指示条的宽度
		ViewGroup.LayoutParams cursor_Params = navIndicator.getLayoutParams();
		cursor_Params.width = indicatorWidth;// 初始化游标宽度
		navIndicator.setLayoutParams(cursor_Params);
		// With four or fewer tabs their total width is at most the screen width, so there is
		// nothing to scroll right to.
		if (titleCount <= 4) {
			rightImage.setVisibility(View.GONE);
		}

		mInflater = LayoutInflater.from(context);
		// Buttons are built and the first one checked before the listener is attached, so that
		// first check does not move the pager or animate the indicator.
		initNavigationHSV();
		setListener();
	}

	// 设置箭头的显示和隐藏
	public void showAndHideArrow() {
		if (mContext.isFinishing() || navContent == null) {
			return;
		}
		// 先测量，获取实际宽度
		this.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED for both sides, so the measured width is the full
		// content width rather than the visible width.
		if (windowWitdh >= this.getMeasuredWidth()) {
			// 此时没有滑动
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		} else if (this.getScrollX() == 0) {
			// 此时处于左边边界，显示右边，隐藏左边
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else if (this.getScrollX() == this.getMeasuredWidth() - windowWitdh) {
			// 此时处于右边边界，显示左边，隐藏右边
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		} else {
			// 此时处于中间，左右都显示
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (mContext.isFinishing() || navContent == null || rightImage == null
				|| leftImage == null) {
			return;
		}
		// Same arrow rules as showAndHideArrow, but it uses the laid-out width of navContent and
		// the new offset l.
		if (navContent.getWidth() <= windowWitdh) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		} else if (l == 0) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else if (navContent.getWidth() - l == windowWitdh) {
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		} else {
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
		}
	}

	private void setListener() {
		navContent
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// UI处理
						// 遍历出当前选中的RADIOBUTTON并更新指示条的位置。使其跟随滑动
						if (navContent.getChildAt(checkedId) == null) {
							return;
						}
						TranslateAnimation animation = new TranslateAnimation(
								currentIndicatorLeft,
								navContent.getChildAt(checkedId).getLeft(), 0f, 0f);
						animation.setInterpolator(new LinearInterpolator());
						animation.setDuration(100);
						animation.setFillAfter(true);
						navIndicator.startAnimation(animation);

						viewPager.setCurrentItem(checkedId);

						// 获得当前被选中项的左边界位置并更新指示条的位置
						currentIndicatorLeft = navContent.getChildAt(checkedId).getLeft();

						// 总的item个数大于4时才进行滚动
						if (titleCount > 4) {
							int selectedLeft = 0;
							// The first two tabs use 0, which gives a negative target that the
							// scroll view clamps to 0.
							if (checkedId > 1) {
								selectedLeft = navContent.getChildAt(checkedId).getLeft();
							}
							// 设置滚动的偏移量
							smoothScrollTo(selectedLeft - navContent.getChildAt(2).getLeft(), 0);
						}
					}
				});
	}

	@SuppressLint("InflateParams")
	private void initNavigationHSV() {
		navContent.removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			// Inflated with no parent, so the layout params are set explicitly below; each
			// button's id becomes its index.
			RadioButton rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
			rb.setId(i);
			rb.setText(titles.get(i));
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			rb.setLayoutParams(layoutParams);
			navContent.addView(rb);
		}
		((RadioButton) navContent.getChildAt(0)).setChecked(true);
	}
}
