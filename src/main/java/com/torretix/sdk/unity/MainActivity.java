/*
 * Bridges a Unity game to the SDK's Android screens. Unity calls the public do methods, and each
 * one packs its string arguments into intent extras and starts one SDK activity with its own
 * request code. When that screen finishes, onActivityResult matches the request code and reports
 * back through UnitySendMessage to the game object "Main Camera", using a method name such as
 * LoginOk or PurchaseFaild. The activity and context fields are set only in onCreate, so the do
 * methods need onCreate to have run first. startMemberService and stopMemberService start and stop
 * the member-centre service.
 */
package com.torretix.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.FbInviteActivity;
import com.torretix.sdk.FbLoginActivity;
import com.torretix.sdk.FbShareActivity;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.LineShareActivity;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.PurchaseActivity;
import com.torretix.sdk.Settings;
import com.torretix.sdk.utils.MemberCenterService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
	/**
	 * Both fields point at this activity once onCreate runs and stay null before that, so calling
	 * a do method earlier fails.
	 */
	Activity mActivity = null;
	Context mContext = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
				
		//全域變數
		mActivity = this;
		mContext = this;
    }
	
	//呼叫SDK登入
	public void doLogin()
	{
		Intent intent = new Intent(mContext, LoginActivity.class);
		// Request code 1 is shared by login and Facebook login, so both results go through
		// the login branch of onActivityResult.
		mActivity.startActivityForResult(intent, 1);
	}
	
	//呼叫SDK推薦
	public void doInvite()
	{
		Intent intent = new Intent(mContext, MemberInviteActivity.class);
		mActivity.startActivityForResult(intent, 7);
	}
	
	//呼叫SDK - Facebook登入
	public void doFBLogin(String fbUserId, String fbToken)
	{
		Intent intent = new Intent(mContext, FbLoginActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("fbToken",  fbToken);
		b.putString("fbUserId", fbUserId);
		intent.putExtras(b);	
	
		mActivity.startActivityForResult(intent, 1);
	}	
	
	//呼叫SDK購點
	public void doPurchase(String facExtra)
	{
		// facExtra goes to the purchase screen unchanged under the key "facExtra".
		Intent intent = new Intent(mContext, PurchaseActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("facExtra",  facExtra);
		intent.putExtras(b);	
	
		mActivity.startActivityForResult(intent, 2);
	}
	
	//呼叫SDK - Google購點
	public void doGooglePurchase(String gPrdId)
	{
		Intent intent = new Intent(mContext, GooglePurchaseActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("gPrdId",  gPrdId);
		intent.putExtras(b);	
	
		// Request code 5 ends in the same PurchaseOk and PurchaseFaild callbacks as code 2, so
		// Unity gets the same message whichever purchase route was used.
		mActivity.startActivityForResult(intent, 5);
	}
	
	//呼叫SDK - Facebook分享
	public void doFBShare(String appId
	                    , String ShareMessage
						, String ShareName
						, String ShareCaption
		                , String ShareLink
						, String ShareIcon)
	{
		Intent intent = new Intent(mContext, FbShareActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("appId", appId);
		b.putString("ShareMessage", ShareMessage);		
		b.putString("ShareName", ShareName);
		b.putString("ShareCaption", ShareCaption);
		b.putString("ShareLink", ShareLink);
		b.putString("ShareIcon", ShareIcon);
		intent.putExtras(b);	
	
		mActivity.startActivityForResult(intent, 3);
	}	
	
	//呼叫SDK - Facebook好友推薦
	public void doFBInvited(String amount, String fbUserId)
	{
		Intent intent = new Intent(mContext, FbInviteActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("amount", amount);
		b.putString("fbUserId", fbUserId);
		intent.putExtras(b);	
	
		// Codes 7, 6 and 4 have no branch in onActivityResult, so invite centre, invite and Line
		// share results never reach Unity.
		mActivity.startActivityForResult(intent, 6);
	}
	
	//呼叫SDK - Line分享
	public void doLineShare(String ShareMessage)
	{
		Intent intent = new Intent(mContext, LineShareActivity.class);

		//資料包
		Bundle b = new Bundle();
		b.putString("ShareMessage", ShareMessage);		
		intent.putExtras(b);	
	
		mActivity.startActivityForResult(intent, 4);
	}	
	
	//會員中心Service
	public void startMemberService()
	{
		// The service starts only while Settings.IsFloatMenuOpen is true. stopMemberService has no
		// such check and sends its stop request either way.
		if(Settings.IsFloatMenuOpen == true)
		{
			startService(new Intent(getApplication(), MemberCenterService.class));
		}
	}
	
	public void stopMemberService()
	{
		stopService(new Intent(getApplication(), MemberCenterService.class));
	}
	
	//Callback
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		//SDK登入
		if(requestCode == 1)
		{
			// A result code other than RESULT_OK or RESULT_CANCELED sends nothing to Unity for a
			// login.
			if (resultCode == RESULT_OK)
			{		
				// -99 is used when the extra is absent. Only 1 counts as success.
				Integer ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);	
				
				if(ReturnMsgNo == 1)
				{
					String otp = data.getStringExtra("E758_otp");
					String uid = data.getStringExtra("E758_uid");
					String aid = data.getStringExtra("E758_aid");
							
					// The three fields reach Unity as one string joined by '|', so otp "a1", uid
					// "42" and aid "7" give "a1|42|7", and the receiving script has to split on
					// that character.
					UnityPlayer.UnitySendMessage("Main Camera", "LoginOk", otp + "|" + uid + "|" + aid);		
				}
				else
				{
					UnityPlayer.UnitySendMessage("Main Camera", "LoginFaild", "");
				}
			}
			
			if(resultCode == RESULT_CANCELED)
			{
				UnityPlayer.UnitySendMessage("Main Camera", "LoginFaild", "");	
			}			
		}
		
		//SDK購點
		if(requestCode == 2)
		{
			// Failures also come back as RESULT_OK with ReturnMsgNo below 1.
			if (resultCode == RESULT_OK && data.getIntExtra("ReturnMsgNo", -99) == 1)
			{		
				UnityPlayer.UnitySendMessage("Main Camera", "PurchaseOk", "");
			}
			else
			{
				UnityPlayer.UnitySendMessage("Main Camera", "PurchaseFaild", "");	
			}			
		}
		
		//SDK Facebook分享
		if(requestCode == 3)
		{
			// Sharing is judged on the result code alone, with no ReturnMsgNo check, and a result
			// code other than these two sends no message.
			if (resultCode == RESULT_OK)
			{		
				UnityPlayer.UnitySendMessage("Main Camera", "FBShareOk", "");
			}
			
			if(resultCode == RESULT_CANCELED)
			{
				UnityPlayer.UnitySendMessage("Main Camera", "FBShareFaild", "");	
			}			
		}
		
		//SDK Google增值
		if(requestCode == 5)
		{
			// Failures also come back as RESULT_OK with ReturnMsgNo below 1.
			if (resultCode == RESULT_OK && data.getIntExtra("ReturnMsgNo", -99) == 1)
			{		
				UnityPlayer.UnitySendMessage("Main Camera", "PurchaseOk", "");
			}
			else
			{
				UnityPlayer.UnitySendMessage("Main Camera", "PurchaseFaild", "");	
			}			
		}
	}
}
