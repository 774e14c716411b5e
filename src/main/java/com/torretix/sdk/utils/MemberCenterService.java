/*
 * Shows a small floating icon over other apps, pinned to the left screen edge, that the user can
 * drag up and down. A tap widens the icon, shows a menu window to its right and opens a focusable
 * popup; dismissing the popup shrinks the icon and hides the menu again. lastY carries the icon's
 * vertical position from the drag handler into the expanded layout, the menu placement and the
 * collapse, while params is replaced by a new object on each expand and collapse. Menu buttons all
 * route to onClick, which opens a web view on a signed login URL or starts another activity.
 * onCreate stops the service before adding any window when the user isn't logged in or the package
 * check fails, and a background request can hide the invite button.
 */
package com.torretix.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.torretix.sdk.CasinoBoardActivity;
import com.torretix.sdk.MemberDiscussActivity;
import com.torretix.sdk.MemberFBInviteActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.Settings;
import com.torretix.sdk.WebViewActivity;
import com.torretix.sdk.cocos2d.MainActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class MemberCenterService extends Service implements OnClickListener{

	WindowManager windowManager;
	ImageView chatHead;
	/**
	 * Set by each ACTION_DOWN: true when the press comes within 300 ms of the previous one, whose
	 * time in epoch milliseconds lastPressTime keeps.
	 */
	boolean mHasDoubleClicked = false;
	long lastPressTime;
	LayoutParams params;
	Button tradeListButton,qandaButton,supportButton,confirmMailButton,discussButton,inviteButton,gameButton,fbInviteButton,casinoButton;
	TextView accountIdText,levelText;
	LinearLayout menuBody;
	/**
	 * lastY is the icon's top offset in pixels, starting at 50 and updated while dragging;
	 * iconWidth is recomputed from the screen width in onCreate before any window is built.
	 */
	int lastY = 50,iconWidth=100;
	Context mContext;
	/**
	 * Read from string resources at creation and mixed into the SHA-256 hashes sent with requests;
	 * _facKey only goes into a hash, never into a URL.
	 */
	String _gameId,_facId,_facKey;
	public static int ID_NOTIFICATION = 2018;
	PopupWindow popup;
	/**
	 * fullBitmap is shown while expanded; halfBitmap, a rotated crop of it, is shown while
	 * collapsed.
	 */
	Bitmap fullBitmap,halfBitmap;
	
	@Override
	public void onCreate(){
		
		super.onCreate();
		mContext = this;
		
		// Returning here leaves chatHead null, which is what onDestroy checks before removing
		// windows.
		if(Util.isLoggedin(mContext) == false){
			stopSelf();
			return;
		}
		
		boolean isChromeInstalled = Util.getInstalledApp(mContext, "com.android.chrome"); 
		
		// The service keeps running if either that package is installed or Util.hasKitKat returns
		// true; only when both checks fail does it stop, again before any window exists.
		if(isChromeInstalled == false && Util.hasKitKat() == false){
			stopSelf();					
			return;
		}
		
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		
		// The icon size follows the screen width at creation only; e.g. a 1080 px portrait width
		// gives 108 and a 1920 px landscape width gives 213, and rotating later doesn't recompute
		// it.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			iconWidth = width / 9;
		}else{
			iconWidth = width / 10;
		}
					
		
		// Resolved by name in the host app's package, so the app must define these strings; an
		// unknown name gives id 0 and getString then throws.
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string",getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string",getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string",getPackageName()));
		

		fullBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("gin_3","drawable",getPackageName()));
		
		// Keeps the full width and the top half plus 30 rows, e.g. a 200 px tall image gives 130
		// rows; an image shorter than 59 px would ask for more rows than exist, and createBitmap
		// throws.
		Bitmap bMapHalf = Bitmap.createBitmap(fullBitmap, 0, 0 ,fullBitmap.getWidth(),fullBitmap.getHeight()/2 + 30);
				
		Matrix mat = new Matrix();
		
		// A 90 degree turn swaps width and height, so a 200 by 130 strip becomes 130 wide and 200
		// tall, matching the narrow, tall collapsed window.
		mat.postRotate(90);
						
		halfBitmap = Bitmap.createBitmap(bMapHalf, 0, 0, bMapHalf.getWidth(), bMapHalf.getHeight(), mat, true);			
		
		chatHead = new ImageView(this);
		chatHead.setImageBitmap(halfBitmap);
		
		// Collapsed window, iconWidth/2 wide and iconWidth tall; TYPE_PHONE draws above other apps
		// and needs the overlay permission, and FLAG_NOT_FOCUSABLE leaves key input to whatever is
		// underneath.
		params  = new WindowManager.LayoutParams(
					iconWidth / 2, 
					iconWidth,
					WindowManager.LayoutParams.TYPE_PHONE,

					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
				
		// With top-left gravity, x and y are pixel offsets from the screen's top-left corner, so x
		// 0 pins the icon to the left edge.
		params.gravity = Gravity.TOP | Gravity.LEFT;        
		params.x = 0;
		params.y = lastY;
 
		
		// Returning false leaves the event to the view's own handling, so the click listener still
		// receives taps; the release of a drag is consumed, so a drag opens nothing.
		chatHead.setOnTouchListener(new View.OnTouchListener() {
            // Holds the object params refers to at this point; later expand and collapse assign
            // new objects to params, and this field keeps the first one.
            private WindowManager.LayoutParams paramsF = params;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean dragged;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	long pressTime = System.currentTimeMillis();
                        // E.g. presses at 1000 ms and 1250 ms are 250 ms apart, so the flag is
                        // set; presses at 1000 and 1400 clear it.
                        if (pressTime - lastPressTime <= 300) {
                        	mHasDoubleClicked = true;
                        } else {
                        	mHasDoubleClicked = false;
                        }
                        lastPressTime = pressTime;
                        
                        // Window position and raw finger position at press time, the origin every
                        // following move is measured from.
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        dragged = false;
                        
                        break;
                    case MotionEvent.ACTION_UP:
  
                        return dragged;
                    case MotionEvent.ACTION_MOVE:                    	
                    	
                        // the head stays on the left edge and only moves vertically
                        paramsF.x = 0;
                    	// Uses raw screen coordinates because the view itself moves under the
                    	// finger; e.g. initialY 50, press at raw y 400 and finger now at 520 give
                    	// y 170. The code sets no bound on y.
                    	paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                    	windowManager.updateViewLayout(chatHead, paramsF);
                    	
                    	// Saved on every move so the expanded icon, the menu and the collapsed
                    	// icon all reappear at the dragged height.
                    	lastY = paramsF.y;
                    	// The OR keeps the flag set once the finger has passed the slop, even if
                    	// it comes back; e.g. with a slop of 24 px, moving 30 px down and back
                    	// still counts as a drag.
                    	dragged |= Math.abs(event.getRawY() - initialTouchY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    	
                        break;
                }
                return false;
            }
        });
		
		
		chatHead.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Expands in place: full image, square iconWidth window, nudged 5 px from the
				// edge, at the last dragged height.
				chatHead.setImageBitmap(fullBitmap);
		
				params  = new WindowManager.LayoutParams(
						iconWidth , 
						iconWidth,
						WindowManager.LayoutParams.TYPE_PHONE,

						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
					
					params.gravity = Gravity.TOP | Gravity.LEFT;        
					params.x = 5;
					params.y = lastY;

					
					// params now refers to this expanded layout until onPopupClose replaces it.
					windowManager.updateViewLayout(chatHead, params);
					initiatePopupWindow(chatHead);					
				
			}
    		
    	});

				
		// The icon window starts collapsed and stays attached until onDestroy.
		windowManager.addView(chatHead, params);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// Inflated without a parent, so the window manager supplies its layout params when it is
		// added below.
		menuBody = (LinearLayout) inflater.inflate(getResources().getIdentifier("com_torretix_sdk_menu","layout",getPackageName()), null);
		
		// Ids are resolved by name here; onClick repeats the same lookups to tell the buttons
		// apart.
		tradeListButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b1","id",getPackageName()));
		qandaButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b2","id",getPackageName()));
		supportButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b3","id",getPackageName()));
		confirmMailButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b4","id",getPackageName()));
		discussButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b5","id",getPackageName()));
		inviteButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b6","id",getPackageName()));
		gameButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b7","id",getPackageName()));
		fbInviteButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b8","id",getPackageName()));
		casinoButton = (Button)menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b9","id",getPackageName()));
		
		accountIdText = (TextView) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_t1","id",getPackageName()));
		levelText = (TextView) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_t2","id",getPackageName()));
		
		// The account id is shown as read at creation; "Lv1" is fixed text.
		accountIdText.setText(Util.getAccountId(this));
		levelText.setText("Lv1");
		
		
		tradeListButton.setOnClickListener(this);
		qandaButton.setOnClickListener(this);
		supportButton.setOnClickListener(this);
		confirmMailButton.setOnClickListener(this);
		discussButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		gameButton.setOnClickListener(this);
		fbInviteButton.setOnClickListener(this);
		casinoButton.setOnClickListener(this);
		
		// Menu window sized to its content; FLAG_LAYOUT_NO_LIMITS lets it extend past the screen
		// edges and FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it as ACTION_OUTSIDE.
		final WindowManager.LayoutParams paramsTxt = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH , PixelFormat.TRANSLUCENT); 
       
        paramsTxt.gravity = Gravity.TOP | Gravity.LEFT;  
        
        // Added hidden and kept attached; initiatePopupWindow and onPopupClose only change its
        // visibility and position.
        menuBody.setVisibility(View.GONE);
       
        windowManager.addView(menuBody, paramsTxt);
		
		// Runs the invite check off the main thread; its result can hide inviteButton later.
		new CheckUserInvited().execute();
		
		// gameButton is hidden unless Util.isGoogleLogin reports true.
		if(Util.isGoogleLogin(mContext) == false){
			gameButton.setVisibility(View.GONE);								
		}
	        

	}

	/**
	 * Needs menuBody already added to windowManager, since its layout params must be the
	 * WindowManager kind for the cast below.
	 */
	private void initiatePopupWindow(View anchor) {
		
		WindowManager.LayoutParams param_txt = (WindowManager.LayoutParams) menuBody.getLayoutParams();
        
        // Places the menu iconWidth px from the left at the icon's height; with iconWidth 108 the
        // expanded icon spans x 5 to 113, and the menu starts at 108.
        param_txt.x = iconWidth;
        param_txt.y = lastY;
        
        menuBody.setVisibility(View.VISIBLE);
        
        windowManager.updateViewLayout(menuBody, param_txt);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    			
	    View view = inflater.inflate(getResources().getIdentifier("com_torretix_sdk_menu_body","layout",getPackageName()), null); 
		// A focusable popup takes touches while open; a new one is built on each tap and shown at
		// the top-left corner through the icon's window.
		popup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		
		
		// The background together with setOutsideTouchable lets a touch outside the popup dismiss
		// it, which then runs onPopupClose.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		
		popup.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {				
				// Every dismissal, by outside touch or otherwise, collapses the icon and hides the
				// menu.
				onPopupClose();
			}
						
		});
		
		popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0);
		
	}
	
	private void onPopupClose(){
		
		chatHead.setImageBitmap(halfBitmap);
		// Same collapsed layout as in onCreate, at the last dragged height, as a new object
		// assigned to params.
		params  = new WindowManager.LayoutParams(
				iconWidth / 2 , 
				iconWidth,
				WindowManager.LayoutParams.TYPE_PHONE,

				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
			
			params.gravity = Gravity.TOP | Gravity.LEFT;        
			params.x = 0;
			params.y = lastY;

			
			windowManager.updateViewLayout(chatHead, params);
			
			// The menu's position is left as set; only its visibility changes.
			WindowManager.LayoutParams param_txt = (WindowManager.LayoutParams) menuBody.getLayoutParams();
	        
	        
	        menuBody.setVisibility(View.GONE);
	        
	        windowManager.updateViewLayout(menuBody, param_txt);
		
	}
	
	/**
	 * Posts a notification under ID_NOTIFICATION whose tap starts this service again through
	 * PendingIntent.getService; posting again with that id replaces the previous one.
	 */
	public void createNotification() {

	    Intent notificationIntent = new Intent(getApplicationContext(), MemberCenterService.class);
	    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, 0);

	    Notification notification = new Notification(getResources().getIdentifier("gin","drawable",getPackageName()), "Click to start launcher", System.currentTimeMillis());
	    notification.contentIntent = pendingIntent;
	    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
	    
	    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.notify(ID_NOTIFICATION, notification);
	}
	
	@Override
	public void onClick(View v) {
		
		// Credentials and a fresh timestamp are read on every click, and the hash is built before
		// the button is known, even for buttons that don't use it.
		String _uid = Util.getUserId(mContext);
		String _aid = Util.getAccountId(mContext);
		String _otp = Util.getOtp(mContext);
		String _timestamp = Util.timestamp();
		String h = "";		
		
		try {
			// Concatenated with no separators in this exact order, so reordering the fields
			// changes h; if hashing throws, the exception is dropped and the URL is still built.
			h = Util.sha256(_facId + _gameId + _otp + _aid + _uid + _timestamp + _facKey);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
		}
			
		// Each branch compares against a resource id looked up by name; b1 to b4 send the same
		// signed login URL and differ only in the u path.
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b1","id",getPackageName())){			
			Intent intent = new Intent(this, WebViewActivity.class);
			// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);						
			intent.putExtra("1758sdk_url", "https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId
					+ "&gameId=" + _gameId + "&uid=" + _uid + "&otp=" + _otp
					+ "&aid=" + _aid + "&t=" + _timestamp + "&h=" + h
					+ "&u=/Query/TradeList");
	    	
	    	startActivity(intent);
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b2","id",getPackageName())){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);						
			intent.putExtra("1758sdk_url", "https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId
					+ "&gameId=" + _gameId + "&uid=" + _uid + "&otp=" + _otp
					+ "&aid=" + _aid + "&t=" + _timestamp + "&h=" + h
					+ "&u=/QandA/");
	    	
	    	startActivity(intent);			
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b3","id",getPackageName())){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);						
			intent.putExtra("1758sdk_url", "https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId
					+ "&gameId=" + _gameId + "&uid=" + _uid + "&otp=" + _otp
					+ "&aid=" + _aid + "&t=" + _timestamp + "&h=" + h
					+ "&u=/Support/Form/");
	    	
	    	startActivity(intent);
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b4","id",getPackageName())){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);						
			intent.putExtra("1758sdk_url", "https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId
					+ "&gameId=" + _gameId + "&uid=" + _uid + "&otp=" + _otp
					+ "&aid=" + _aid + "&t=" + _timestamp + "&h=" + h
					+ "&u=/Support/MyForm/ConfirMail");
	    	
	    	startActivity(intent);
		}				
		
		// b5, b6, b8 and b9 start their activities with no extras.
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b5","id",getPackageName())){
			Intent intent = new Intent(this, MemberDiscussActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b6","id",getPackageName())){
			Intent intent = new Intent(this, MemberInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b7","id",getPackageName())){
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Bundle bundle = new Bundle();
			// MainActivity receives type 7 in its extras.
			bundle.putInt("type", 7);
			intent.putExtras(bundle);
			startActivity(intent);
			 
		}
				
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b8","id",getPackageName())){
			Intent intent = new Intent(this, MemberFBInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		if(v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b9","id",getPackageName())){
			Intent intent = new Intent(this, CasinoBoardActivity.class);			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);			
		}
		
	}
	
	/**
	 * Asks the server whether the current user was invited; its boolean result can only hide
	 * inviteButton, never show it.
	 */
	private class CheckUserInvited extends AsyncTask<Void, Void, Boolean> {
		
		protected Boolean doInBackground(Void... params) {
			boolean isInvited = true;						
	
			String _uid = Util.getUserId(mContext);
			String _timestamp = Util.timestamp();
			String h = "";
			boolean isSuccess = true;
			String retSrc = "";
			
			try {
				// The hash order here is facId, user id, timestamp, _facKey, which differs from
				// the one in onClick.
				h = Util.sha256(_facId + _uid + _timestamp + _facKey);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e2) {}
			
			try {
											
				String url = Settings.MEMBER_IS_INVITED_URL + "?facId=" + _facId
						+ "&userId=" + _uid + "&timestamp=" + _timestamp
						+ "&hash=" + h;
				
				// A blocking network call, which is allowed here because doInBackground runs on a
				// worker thread.
				retSrc = Util.getJson(url);							
				
			} catch (IOException e) {			
				isSuccess = false;
				
			} catch (Exception e) {
				isSuccess = false;
			}
			
			// on any failure the user is treated as already invited
			if(isSuccess == true){				
				try{					
					JSONObject jsonObj= new JSONObject(retSrc);
					// Android's getBoolean also accepts the strings "true" and "false"; a missing
					// or other value throws, and isInvited stays true.
					isInvited = jsonObj.getBoolean("IsUserInvited");
					
				}catch(Exception ex){		
					isSuccess = false;
				}
				
			}			
			
			return isInvited;
		}
		
		/**
		 * Runs on the main thread, so changing the button here is allowed; a false result leaves
		 * it as the layout set it.
		 */
		protected void onPostExecute(Boolean result) {		
			
			if(result == true){
				inviteButton.setVisibility(View.GONE);
			}
						
		}

	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		
		// chatHead is null only when onCreate stopped early, before either window was added.
		if(chatHead != null){
			
			windowManager.removeView(chatHead);
			windowManager.removeView(menuBody);
		}
		
	}

	/**
	 * Returning null means the service can be started but not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
}
