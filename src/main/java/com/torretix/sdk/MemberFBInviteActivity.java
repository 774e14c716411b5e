package com.torretix.sdk;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook invite centre: the pager of MemberInviteActivity with the four Facebook pages
 * (invite through the game, invite prizes, share, like).
 */
public class MemberFBInviteActivity extends MemberInviteActivity {

	@Override
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(MemberFbInviteFragment.newInstance(mContext));
		fragments.add(new MemberFbInviteContentFragment());
		fragments.add(new MemberFbShareFragment());
		fragments.add(new MemberFbLikeFragment());
		return fragments;
	}

	@Override
	protected String getTabTitlePrefix() {
		return "com_torretix_sdk_fbinvite_tab";
	}
}
