/*
 * Contract for a pager indicator that listens for page changes itself, attaches to a ViewPager at
 * an optional start page and forwards events to another listener.
 */
package com.torretix.sdk.utils;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void notifyDataSetChanged();
}
