// Stand-in for AutoScrollViewPager: a ViewPager that moves to the next page every interval while started.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Touching the pager does not pause scrolling in this stub, whereas the library's pager stops
 * while it is touched by default.
 */
public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 0) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next < count ? next : 0);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        handler.removeCallbacks(scroller);
        handler.postDelayed(scroller, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scroller);
    }
}
