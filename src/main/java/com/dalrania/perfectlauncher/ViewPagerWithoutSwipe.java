package com.dalrania.perfectlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Pager that refuses all touch input, so pages change only through setCurrentItem.
 */
public final class ViewPagerWithoutSwipe extends ViewPager {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public ViewPagerWithoutSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        // Swap the pager's internal scroller for one with a fixed page-change duration
        try {
            // Looked up by the field name "mScroller". If it is absent or of another type, the exception
            // is logged and the default scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new FixedDurationScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class FixedDurationScroller extends Scroller {

        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Every scroll takes 350 ms, whatever duration the caller requested.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
