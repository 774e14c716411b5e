/*
 * Adds a single-button screen that hands a Facebook invite over to Unity. On tap it reads the
 * Facebook app id and the invite title from resources by name. It sends the title, the user id as
 * gift data, and then the app id with CallFBInvite, all to the "Main Camera" object through
 * UnitySendMessage. It then finishes the host activity. The context comes from newInstance or,
 * when that was not set, from the activity in onAttach.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torretix.sdk.utils.Util;
import com.unity3d.player.UnityPlayer;

public class MemberFbInviteFragment extends Fragment {
    private Context mContext;
    private Activity mActivity;

    /**
     * Only the context is stored; the Activity reference is set later, in onAttach.
     */
    public static MemberFbInviteFragment newInstance(Context context) {
        MemberFbInviteFragment fragment = new MemberFbInviteFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // A fragment rebuilt without newInstance has no context, so the activity stands in for it.
        if (mContext == null) mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getIdentifier("com_torretix_sdk_activity_invite_fb", "layout", mContext.getPackageName()), container, false);

        Button inviteBtn = (Button) view.findViewById(getResources().getIdentifier("com_torretix_sdk_invite_btn_fb", "id", mContext.getPackageName()));

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fbAppId = getResources().getString(getResources().getIdentifier("facebook_app_id", "string", mContext.getPackageName()));

                UnityPlayer.UnitySendMessage("Main Camera", "SetInviteTitle", getResources().getString(getResources().getIdentifier("com_torretix_sdk_invite_title3", "string", mContext.getPackageName())));
                UnityPlayer.UnitySendMessage("Main Camera", "SetInviteGiftData", Util.getUserId(mContext));

                // The title and gift data messages go out first; the app id travels with the
                // invite call itself.
                UnityPlayer.UnitySendMessage("Main Camera", "CallFBInvite", fbAppId);
                // The host activity closes straight after the three messages are sent.
                mActivity.finish();
            }
        });

        return view;
    }

}
