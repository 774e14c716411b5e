/*
 * Connects account requests to JniHelper login and logout and reports outcomes as JSON to the
 * current passport's delegate. initSDK, login and logout each post their work to the main thread,
 * so outcomes arrive later through listener callbacks. initSDK sets isGoogleVerify, which both
 * login and logout pass to JniHelper. others routes JSON messages by funcode to JniHelper
 * achievement or invite calls.
 */
package com.privelix.passport.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.LoginListener;
import com.torretix.sdk.cocos2d.LogoutListener;
import com.privelix.passport.ASynPassport;
import com.privelix.passport.IWYDAccount;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import wyd.adapter.WydExtenderBase;

public class WYDTaoMiAccount extends IWYDAccount {

	static final String TAG = "WYDTaoMiAccount";
	
	/**
	 * If this file exists under the app's external files directory, initSDK clears isGoogleVerify.
	 */
	private final String DEBUG_FILE_NAME = "text_gunSoul_new.png";


	public static final String PREFIX = "1758play_";
	
	/**
	 * Set while a login is pending and cleared by either listener callback; nothing here reads it.
	 */
	private boolean isLogining = false;


	public static final String LOGIN_SUCCESS = "success";
	public static final String LOGIN_FAIL = "fail";


	public WYDTaoMiAccount(Context context) {

		super(context);
	}
	/**
	 * Defaults to true, so a login posted before initSDK's task runs still passes true.
	 */
	boolean isGoogleVerify = true;	//判断是否需要google验证
	@Override
	public void initSDK(String info) {
		Log.i(TAG,"WYDTaoMiAccount" + "initSDK" + info);

		WydExtenderBase.runOnMainThread(new Runnable() {

			@Override
			public void run() {

				// Builds <external storage>/Android/data/<package>/files/<DEBUG_FILE_NAME>. The
				// check happens once per initSDK call, so a later change to the file has no effect
				// until initSDK runs again.
				String strFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "Android" + File.separator + "data"
						+ File.separator + context.getPackageName()
						+ File.separator + "files" + File.separator
						+ DEBUG_FILE_NAME;

				Log.i(TAG, "TaoMi strFilePath:" + strFilePath);
				File file = new File(strFilePath);

				if(file.exists()){
					Log.i(TAG, "TaoMi debug");								
					isGoogleVerify = false;
				}else{
					Log.i(TAG, "TaoMi release");
					isGoogleVerify = true;
				}
			}
		});
	}


	@Override
	public boolean login(final String params) {
		Log.i(TAG, "WYDTaoMiAccount Login!");
		
		

		WydExtenderBase.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				isLogining = true;
				JniHelper.login((Activity) context, new LoginListener() {
					
					@Override
					public void cocoMemberLoginSuccess(String uid, String nickname,
							String otp) {
						Log.i(TAG, "WYDTaoMiAccount Login success:" + uid
								+ "," + nickname + "," + otp);
						isLogining = false;
						JSONObject message = new JSONObject();
						try {
							// The success message holds return, uid, nickname and prefix; otp is
							// left out.
							message.put("return", LOGIN_SUCCESS);
							message.put("uid", uid);
							message.put("nickname", nickname);
							message.put("prefix", PREFIX);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The uid is stored before the delegate is notified, so onLoginSuccess can
						// read it.
						getCurrentPasspor().setLoginUin(uid);
						getCurrentPasspor().getDelegate().onLoginSuccess(message.toString());
						
						JniHelper.startService(getMainActivity());
						
					}
					
					@Override
					public void cocoMemberLoginFaild() {
						Log.i(TAG, "WYDTaoMiAccount Login fail:");
						isLogining = false;
						JSONObject message = new JSONObject();
						try {
							message.put("return", LOGIN_FAIL);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getCurrentPasspor().setLoginUin("");
						getCurrentPasspor().getDelegate().onLoginFail(message.toString());
						
						
					}
				}, isGoogleVerify);
			}
		});
		// Returns right away; the real outcome comes later through the listener.
		return true;
	}

	@Override
	public boolean logout(String params) {

		WydExtenderBase.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// Only success is handled, and super.logout's result below is returned without
				// waiting for it.
				JniHelper.logout(getMainActivity(), new LogoutListener() {
					@Override
					public void cocoMemberLogoutSuccess() {
						getCurrentPasspor().setLoginUin("");
						getCurrentPasspor().getDelegate()
								.onLogoutSuccess("");
						
					}
				}, isGoogleVerify);
			}

		});
		return super.logout(params);
	}

	@Override
	public void ValidationResultCallback(String result) {
	}

	@Override
	public void enterPlatform(String info) {
	}

	@Override
	public void appUpdate(String info) {
	}
	
	
    static String playerotherinfo;					// 玩家其他信息 等级、角色id、体力等
    
    /**
     *    玩家其他信息 等级、角色id、体力等
     */
    @Override
    public void others(String message) {
    	super.others(message);
    	
    	// The latest raw message is kept even if it fails to parse.
    	playerotherinfo = message;
    	Log.i(TAG, "TaoMi ==== account others:" + message);
    	
    	try {
			JSONObject json = new JSONObject(message);
			String funcName = json.optString("funcode", "");
			
			// Level and fighting each reach JniHelper.achievements only when non-empty; for
			// example {"funcode":"playerLevelAndFighting","level":"20"} makes one call with "20".
			// Other funcodes do nothing.
			if (funcName.equals("playerLevelAndFighting")) {
				// 获取玩家等级和战力
				String sPlayerLevel = json.optString("level", "");
				String sFightingCapacity = json.optString("fighting", "");
				
				if(!TextUtils.isEmpty(sPlayerLevel)) {
					Log.i(TAG, "TaoMi ==== account sPlayerLevel:" + sPlayerLevel);
					JniHelper.achievements(getMainActivity(), sPlayerLevel);
				}
				
				if(!TextUtils.isEmpty(sFightingCapacity)) {
					Log.i(TAG, "TaoMi ==== account sFightingCapacity:" + sFightingCapacity);
					JniHelper.achievements(getMainActivity(), sFightingCapacity);
				}
			} else if(funcName.equals("userInvite")) {
				Log.i(TAG,"TaiMi ==== userInvite！");
				JniHelper.userInvite(getMainActivity());
			}
			
		} catch (JSONException ejson) {
			ejson.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
    	
    }
	

}
