package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.torretix.sdk.utils.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The invite centre: a ViewPager of the four invite pages (prizes, rules, invite log, prize log)
 * under a tab strip. MemberFBInviteActivity reuses it with the Facebook pages.
 */
public class MemberInviteActivity extends FragmentActivity {
	Context mContext;
	Activity mActivity;

	ViewPager mPager;
	TabPageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;

		setContentView(getResources().getIdentifier("com_torretix_sdk_invite_pager", "layout", getPackageName()));

		final List<Fragment> fragments = getFragments();
		final List<String> titles = new ArrayList<String>();
		for (int i = 1; i <= fragments.size(); i++) {
			titles.add(getString(getResources().getIdentifier(getTabTitlePrefix() + i, "string", getPackageName())));
		}

		mPager = (ViewPager) findViewById(getResources().getIdentifier("com_torretix_sdk_invite_pager_view", "id", getPackageName()));
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
		});

		mIndicator = (TabPageIndicator) findViewById(getResources().getIdentifier("com_torretix_sdk_invite_indicator", "id", getPackageName()));
		mIndicator.setViewPager(mPager);
	}

	/**
	 * The pages, in tab order. The fragments with newInstance(Context) keep that context.
	 */
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(MemberInviteContentFragment.newInstance(mContext));
		fragments.add(MemberInviteRuleFragment.newInstance(mContext));
		fragments.add(new MemberInviteLogFragment());
		fragments.add(new MemberInvitePrizeLogFragment());
		return fragments;
	}

	/**
	 * Tab title i (from 1) is the string named this prefix followed by i.
	 */
	protected String getTabTitlePrefix() {
		return "com_torretix_sdk_invite_tab";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FragmentActivity hands the results of the fragments' requests (Facebook dialogs) to them.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
