/*
 * Binds a list of prize records to list rows, each showing an image loaded over the network plus
 * text fields from the record. The adapter keeps the caller's list, not a copy, and reads it on
 * every getCount and getView call. Images go through a Volley ImageLoader built on Util's request
 * queue, with an in-memory cache owned by this adapter. Rows are recycled through a view holder,
 * so each row view inflates the layout and looks up its views only once.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class PrizeListItemAdapter extends BaseAdapter {
	
	
	public PrizeListItemAdapter(Activity activity, Context context, List<prize> prizes){				
		
		myInflater = LayoutInflater.from(context);
		
		mContext = context;
		mActivity = activity;
		this.prizes = prizes;
		
		// The request queue is supplied by Util.requestQueue for this context rather than built
		// here.
		mRequestQueue = Util.requestQueue(mContext);
		
		// Each adapter creates its own cache. sizeOf is not overridden, so LruCache
		// counts entries: at most 20 bitmaps keyed by URL, with the least recently used evicted.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageCache() {			
		    private final LruCache<String, Bitmap>
		        mCache = new LruCache<String, Bitmap>(20);			    
		    @Override
		    public void putBitmap(String url, Bitmap bitmap) {
		        mCache.put(url, bitmap);
		    }

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
		
	}
	
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * This initializer runs before the constructor body, which then replaces the empty list with
	 * the caller's; a null argument would make getCount throw.
	 */
	List<prize> prizes = new ArrayList<prize>();	
	private LayoutInflater myInflater;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	
	
	
	public int getCount() {
		return prizes.size();
	}

	public Object getItem(int position) {
		return prizes.get(position);
	}

	/**
	 * The row id is just its position, so ids shift when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps a row's looked-up views in its tag so recycled rows skip findViewById.
	 */
	class ViewTag{
		
		public ViewTag(NetworkImageView prizeImg, TextView prizeName, TextView InviteName, TextView InviteDesc,
				TextView TypeName, TextView InviteAmount, TextView RestrictAmount, TextView LeftDay) {
			
			this.prizeImg = prizeImg;
			this.prizeName = prizeName;
			this.InviteName = InviteName;
			this.InviteDesc = InviteDesc;
			this.TypeName = TypeName;
			this.InviteAmount = InviteAmount;
			this.RestrictAmount = RestrictAmount;
			this.LeftDay = LeftDay;
		}

		NetworkImageView prizeImg;
		TextView prizeName,InviteName,InviteDesc,TypeName,InviteAmount,RestrictAmount,LeftDay;		
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewTag viewTag;
		
		// A non-null convertView was created by this method earlier and already carries a ViewTag.
		if (convertView == null) {
			
			// The layout and view ids are found by name in the host app's package.
			convertView = myInflater.inflate(mContext.getResources().getIdentifier("com_torretix_sdk_prize_list_item_adapter", "layout", mContext.getPackageName()), null);			
			
			viewTag = new ViewTag(
										
					(NetworkImageView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_prize_img", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_prize_name", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_name", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_desc", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_type_name", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_invite_amount", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_restrict_amount", "id", mContext.getPackageName())),
					(TextView)convertView.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_invite_left_day", "id", mContext.getPackageName()))										
					);
								
			convertView.setTag(viewTag);

		} else {
			viewTag = (ViewTag) convertView.getTag();
		}
		
		// Setting the URL on a recycled view replaces its previous request; NetworkImageView
		// cancels a load for a different URL.
		viewTag.prizeImg.setImageUrl( prizes.get(position).ImgUrl, mImageLoader);
		viewTag.prizeName.setText(prizes.get(position).PrizeName);
		
		viewTag.InviteName.setText(prizes.get(position).InviteName);
		viewTag.InviteDesc.setText(prizes.get(position).InviteDesc);
		
		viewTag.TypeName.setText(prizes.get(position).TypeName);
		// Each label is a string resource followed directly by the number with no separator, e.g.
		// the label then "5" for an InviteAmount of 5.
		viewTag.InviteAmount.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_invite_amount","string",mContext.getPackageName())) + String.valueOf(prizes.get(position).InviteAmount));
		viewTag.RestrictAmount.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_restrict_amount","string",mContext.getPackageName())) + String.valueOf(prizes.get(position).RestrictAmount));
		viewTag.LeftDay.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_left_day","string",mContext.getPackageName())) + String.valueOf(prizes.get(position).LeftDay));
		
		

		return convertView;
	}

	
}
