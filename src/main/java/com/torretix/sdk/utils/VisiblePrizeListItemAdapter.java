/*
 * Feeds a list of likePrize items into a list view, one row per item, and disables the rows whose
 * item status is false. Layouts, view ids and label strings are looked up by name with
 * getIdentifier in the context's package, not through generated R fields. The child views of each
 * new row are found once and kept in a ViewTag on the row, so recycled rows skip those lookups.
 * getView then rewrites every field from the item at that position. Prize images load through a
 * Volley ImageLoader backed by a small in-memory cache that each adapter creates for itself.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class VisiblePrizeListItemAdapter extends BaseAdapter {

	private Context mContext;
	
	private Activity mActivity;

	private LayoutInflater myInflater;

	/**
	 * The constructor replaces this empty list with the caller's list by reference, so later
	 * changes to that list show up after notifyDataSetChanged.
	 */
	List<likePrize> prizes = new ArrayList<likePrize>();
	
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public VisiblePrizeListItemAdapter(Activity activity, Context context,
			List<likePrize> prizes) {
		myInflater = LayoutInflater.from(context);
		mContext = context;
		mActivity = activity;
		this.prizes = prizes;
		
		// Instantiate the RequestQueue.
		mRequestQueue = Util.requestQueue(mContext);
		
		// Instantiate the ImageLoader
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			    // LruCache's default sizeOf counts each entry as 1, so this holds at most 20
			    // bitmaps of any size; adding a 21st evicts the least recently used.
			    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);
			    public void putBitmap(String url, Bitmap bitmap) {
			        mCache.put(url, bitmap);
			    }
			    public Bitmap getBitmap(String url) {
			        return mCache.get(url);
			    }
			});
	}

	public int getCount() {
		return prizes.size();
	}

	public Object getItem(int position) {
		return prizes.get(position);
	}

	/**
	 * The id is just the position, so an item's id changes when the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// A false status makes the row unclickable. The Boolean is unboxed here, so each item
		// needs a non-null status.
		return prizes.get(position).status;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewTag tag;

		if (convertView == null) {

			// Inflating with a null root means the layout_* attributes on the layout's root
			// element are not applied.
			convertView = myInflater.inflate(mContext.getResources()
					.getIdentifier("com_torretix_sdk_visible_prize_list_item_adapter",
							"layout", mContext.getPackageName()), null);

			// Arguments must follow the ViewTag constructor's order: image, prize name, invite
			// name, description, type, invite amount, restrict amount, left day, disabled overlay.
			tag = new ViewTag(
					(NetworkImageView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_prize_img", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_prize_name", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_name", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_desc", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_type_name", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_invite_amount", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_restrict_amount", "id",
									mContext.getPackageName())),
					(TextView) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_invite_left_day", "id",
									mContext.getPackageName())),
					(LinearLayout) convertView.findViewById(mContext
							.getResources().getIdentifier(
									"com_torretix_sdk_visible_prize_disabled",
									"id", mContext.getPackageName())));

			convertView.setTag(tag);

		} else {

			// Recycled rows already carry their ViewTag from the branch above, so no findViewById
			// calls run here.
			tag = (ViewTag) convertView.getTag();

		}

		tag.prizeImg.setImageUrl(prizes.get(position).ImgUrl, mImageLoader); 
		tag.prizeName.setText(prizes.get(position).PrizeName);
		tag.InviteName.setText(prizes.get(position).InviteName);
		tag.InviteDesc.setText(prizes.get(position).InviteDesc);
		tag.TypeName.setText(prizes.get(position).TypeName);
		// Every occurrence of the literal likenums in the string resource is replaced by the
		// amount; for example, with InviteAmount 12 the label shows 12 where likenums stood.
		tag.InviteAmount.setText(mContext.getString(
				mContext.getResources().getIdentifier(
						"com_torretix_sdk_like_amount", "string",
						mContext.getPackageName())).replace("likenums",
				String.valueOf(prizes.get(position).InviteAmount)));
		// The label is the resource text followed directly by the number; String.valueOf on a null
		// Integer yields "null", so a missing amount prints that word.
		tag.RestrictAmount.setText(mContext.getString(
				mContext.getResources().getIdentifier(
						"com_torretix_sdk_invite_restrict_amount", "string",
						mContext.getPackageName())) + String.valueOf(prizes.get(position).RestrictAmount));
		tag.LeftDay.setText(mContext.getString(
				mContext.getResources().getIdentifier(
						"com_torretix_sdk_invite_left_day", "string",
						mContext.getPackageName())) + String.valueOf(prizes.get(position).LeftDay));
		// Both branches set visibility because a recycled row keeps whatever visibility its
		// previous item left on the overlay.
		if (prizes.get(position).status) {
			tag.status.setVisibility(View.GONE);

		} else {
			tag.status.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Holds one row's child views so getView can refill a recycled row without searching its
	 * hierarchy again.
	 */
	class ViewTag {
		NetworkImageView prizeImg;
		TextView prizeName;
		TextView InviteName;
		TextView InviteDesc;
		TextView TypeName;
		TextView InviteAmount;
		TextView RestrictAmount;
		TextView LeftDay;
		LinearLayout status;

		public ViewTag(NetworkImageView prizeImg, TextView prizeName, TextView InviteName, TextView InviteDesc, TextView TypeName,
				TextView InviteAmount, TextView RestrictAmount, TextView LeftDay, LinearLayout status) {
			this.prizeImg = prizeImg;
			this.prizeName = prizeName;
			this.InviteName = InviteName;
			this.InviteDesc = InviteDesc;
			this.TypeName = TypeName;
			this.InviteAmount = InviteAmount;
			this.RestrictAmount = RestrictAmount;
			this.LeftDay = LeftDay;
			this.status = status;
		}
	}
}
