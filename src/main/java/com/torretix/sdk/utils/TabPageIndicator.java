/*
 * Shows one equal-width text tab per page of a bound ViewPager and keeps the highlighted tab in
 * step with the pager's page. setViewPager registers this view as the pager's page-change listener
 * and builds the tabs through notifyDataSetChanged. Tab taps and setCurrentItem move the pager,
 * and onPageSelected moves the highlight through selectTab. Each pager callback is passed on to
 * the listener given to setOnPageChangeListener, when one is set. setViewPager has to run before
 * setCurrentItem or notifyDataSetChanged.
 */
package com.torretix.sdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip of a ViewPager: one TextView per page, titled by the adapter's getPageTitle. A tap on a
 * tab selects its page and the current tab is highlighted. Page changes are relayed to the listener
 * set with setOnPageChangeListener.
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns at once, so this view is never added twice as its
		// listener.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		// The adapter is required because notifyDataSetChanged reads its page count and titles.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mSelectedTabIndex = mViewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		// The highlight is set here directly instead of waiting for the pager's onPageSelected
		// callback.
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// The tabs are rebuilt from nothing on each call, so old tab views and their click
		// listeners are dropped.
		removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();

		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = "";
			}

			TextView tab = new TextView(getContext());
			tab.setText(title);
			tab.setGravity(Gravity.CENTER);
			// Ten density-independent pixels in screen pixels; at a density of 2.0 that is 20 px
			// on each side.
			int pad = (int) (10 * getResources().getDisplayMetrics().density);
			tab.setPadding(pad, pad, pad, pad);

			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only moves the pager; the highlight then follows through
					// onPageSelected.
					mViewPager.setCurrentItem(index);
				}
			});

			// Width 0 with weight 1 shares the strip evenly, so 4 tabs each get a quarter.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}

		// Keeps the index inside the new tab count: index 4 with 3 pages becomes 2; with no pages
		// it becomes -1, which matches no tab.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		selectTab(mSelectedTabIndex);
		requestLayout();
	}

	//標示目前的分頁
	private void selectTab(int item) {
		mSelectedTabIndex = item;
		for (int i = 0; i < getChildCount(); i++) {
			// Each child is cast to TextView, so the strip may only hold the tabs built above.
			TextView tab = (TextView) getChildAt(i);
			boolean selected = (i == item);
			tab.setSelected(selected);
			if (selected) {
				tab.setTypeface(null, Typeface.BOLD);
				tab.setTextColor(Color.parseColor("#FFFFFF"));
				tab.setBackgroundColor(Color.parseColor("#3B5998"));
			} else {
				tab.setTypeface(null, Typeface.NORMAL);
				tab.setTextColor(Color.parseColor("#222222"));
				tab.setBackgroundColor(Color.parseColor("#DDDDDD"));
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
