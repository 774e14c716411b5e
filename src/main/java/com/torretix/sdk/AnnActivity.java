/*
 * Shows one server announcement for the host game in a dialog, then closes itself. onCreate reads
 * the game id from a resource and builds a Volley queue with a small bitmap cache. It then
 * requests the announcement list and, on the main thread, shows the first entry with its image in
 * a dialog that cannot be cancelled. The detail button opens WebViewActivity for that
 * announcement, and the other button finishes the activity. An empty list finishes at once, while
 * a parse or network failure sets ReturnMsgNo -82 and finishes. onPause and onDestroy end the
 * screen and cancel queued requests.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torretix.sdk.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class AnnActivity extends Activity {
	/**
	 * Read once in onCreate from the host app's E758_game_id string resource and sent as the
	 * gameId query parameter.
	 */
	String _gameId;
    Context mContext;
    Activity mActivity;
	/**
	 * The queue and loader live as long as the activity; onDestroy cancels every queued request
	 * and stops the queue.
	 */
	RequestQueue mRequestQueue;
	ImageLoader mImageLoader;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        // The resource is looked up by name at runtime, so the host app must define it;
        // getIdentifier returns 0 for a missing name and getString(0) then throws.
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache without a sizeOf override counts each entry as 1, so at most 10
                    // bitmaps keyed by URL are kept, least recently used dropped first.
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(10);
                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }
                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });
        String url =Settings.GET_ANN_URL + "?gameId=" + _gameId;
        StringRequest annRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONArray ann = new JSONArray(response);
                            // An empty array means there is nothing to announce, so the screen
                            // closes without setting a result.
                            if(ann.length()==0){ 
                            	finish();
                            	return;
                            }
                            // Only the first element is used; annId is final so both detail-button
                            // listeners can capture it for the detail URL.
                            final int annId = ann.getJSONObject(0).getInt("Id");
                            LayoutInflater factory = LayoutInflater.from(mContext);
                    		final View dialogView = factory.inflate(getResources().getIdentifier("com_torretix_sdk_activity_ann", "layout", getPackageName()), null);
                    		NetworkImageView imgv=(NetworkImageView)dialogView.findViewById(getResources().getIdentifier("com_torretix_sdk_alert_Img", "id", getPackageName()));
                    		// NetworkImageView loads the AnnRImg URL through mImageLoader and
                    		// reuses a cached bitmap when that URL was already fetched.
                    		imgv.setImageUrl(ann.getJSONObject(0).getString("AnnRImg"), mImageLoader);
                        	String ori= getRotation(mContext);
							Rect displayRectangle = new Rect();
							Window window = mActivity.getWindow();
					        // Fills displayRectangle with the part of the activity window not
					        // covered by system bars; only the landscape branch uses it.
					        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
					        
					        // The portrait dialog keeps its default size and shows AnnSubject as
					        // the title; the landscape dialog has no title and is resized below.
					        if(ori.equals("portrait")){
					        	new AlertDialog.Builder(mContext, getResources().getIdentifier("Member.AlertDialogStyle", "style", getPackageName()))
		                        .setView(dialogView)
		                        .setCancelable(false)
		                        .setTitle(ann.getJSONObject(0).getString("AnnSubject"))
		                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_detail", "string", getPackageName())), new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {
			                        	Intent intent = new Intent(mContext, WebViewActivity.class);
				                    	// Starting WebViewActivity pauses this activity, and
				                    	// onPause then finishes it, so the detail page replaces
				                    	// the announcement screen.
				                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                    	intent.putExtra("showClose", true);
				                    	intent.putExtra("1758sdk_url", "http://www.portal.example/Ann/Detail/"+annId);
				                    	mActivity.startActivity(intent);
			                        }
			                     })
		                         .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ann_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
		                             @Override
		                             public void onClick(DialogInterface dialog, int which) {
		                                	// setCancelable(false) blocks the back key and outside
		                                	// touches, so a button press is what closes the dialog
		                                	// and with it the screen.
		                                	mActivity.finish();
		                             }
		                         }).show();
					        }else{
					        		    AlertDialog dialog = new AlertDialog.Builder(mContext, getResources().getIdentifier("Member.AlertDialogStyle", "style", getPackageName()))
					        		            .setView(dialogView)
					        		            .setCancelable(false)
		 				                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_detail", "string", getPackageName())), new DialogInterface.OnClickListener() {
		 					                        @Override
		 					                        public void onClick(DialogInterface dialog, int which) {
		 					                        	Intent intent = new Intent(mContext, WebViewActivity.class);
		 						                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 						                    	intent.putExtra("showClose", true);
		 						                    	intent.putExtra("1758sdk_url", "http://www.portal.example/Ann/Detail/"+annId);
		 						                    	mActivity.startActivity(intent);
		 					                        }
		 					                     })
		 				                         .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ann_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
		 				                             @Override
		 				                             public void onClick(DialogInterface dialog, int which) {
		 				                                	mActivity.finish();
		 				                             }
		 				                         }).show();
		 				                 Window dialogWindow = dialog.getWindow();
		 				                 // Sets the dialog to 90% of the visible frame in each
		 				                 // direction, truncated to int: a 1920x1080 frame gives a
		 				                 // 1728x972 dialog.
		 				                 dialogWindow.setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.height() * 0.9f));

					        }		                          
	                    }catch (JSONException e) {
	                    	// A malformed body, or a missing Id, AnnRImg or AnnSubject field,
	                    	// reports ReturnMsgNo -82 under RESULT_OK and closes the screen.
	                    	Intent returnIntent = new Intent();
	                        returnIntent.putExtra("ReturnMsgNo", -82);
	                        returnIntent.putExtra("ReturnMsg", "system error");
	                        setResult(Activity.RESULT_OK, returnIntent);
	                    	finish();
	                    }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// Network and HTTP failures report the same -82 result as a parse failure.
                    	Intent returnIntent = new Intent();
                        returnIntent.putExtra("ReturnMsgNo", -82);
                        returnIntent.putExtra("ReturnMsg", "system error");
                        setResult(Activity.RESULT_OK, returnIntent);
                    	finish();
                    }
                });
        mRequestQueue.add(annRequest);
	}
	
	@Override
	protected void onResume() {
    super.onResume();
    Util.screenTracker(this);
}
	@Override
	public void onPause(){
		super.onPause();
		// Any pause sets RESULT_CANCELED with ReturnMsgNo -81 and finishes. That covers leaving
		// the app and opening the detail page, so the screen does not come back once left.
		Intent returnIntent = new Intent();
        returnIntent.putExtra("ReturnMsgNo", -81);
        returnIntent.putExtra("ReturnMsg", "system error");
        setResult(Activity.RESULT_CANCELED, returnIntent);
		mActivity.finish();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// an answer arriving after the screen closed shows no dialog
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		// stop() halts the queue's dispatch threads; the queue is not used again after this.
		mRequestQueue.stop();
	}
	private String getRotation(Context context){
	    // The rotation is measured from the display's natural orientation, so ROTATION_0 gives
	    // "portrait" even on a device whose natural orientation is landscape.
	    final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
	    switch(rotation){
	        case Surface.ROTATION_0:
	            return "portrait";
	        case Surface.ROTATION_90:
	            return "landscape";
	        case Surface.ROTATION_180:
	            return "portrait";
	        case Surface.ROTATION_270:
	            return "landscape";
	        default:
	            return "landscape";
	    }
	}
}
