/*
 * Subclass that only guards interception; scrolling and paging behave as in ViewPager.
 */
package com.dalvirio.surya.android.simplecamera.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The gallery's pager. A pinch on a zoomable page can hand the pager a pointer index it no longer
 * has; ViewPager then throws IllegalArgumentException, which is taken here as "not intercepted".
 */
public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation uses when the pager is declared in XML.
     */
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the page; other exception types still propagate.
            return false;
        }
    }
}
