/*
 * Binds board posts to list rows. getView inflates a row layout found by name, keeps its five
 * views in a ViewTag on the row's tag so recycled rows skip the lookups, and fills them from the
 * post at that position. LastEditDate is turned from its "/Date(ms)/" form into local "yyyy-MM-dd
 * HH:mm:ss". Title images load through a Volley ImageLoader whose cache belongs to this adapter.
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
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the discussion board posts. It holds the caller's list itself rather than a copy.
 */
public class ArticleListItemAdapter extends BaseAdapter 
{
	private LayoutInflater myInflater;

	//圖片資訊
	private RequestQueue mRequestQueue;  // Volley佇列
	/**
	 * Its cache is an LruCache of 20 entries; with LruCache's default size of 1 per entry it keeps
	 * the 20 most recently used bitmaps, keyed by the string ImageLoader passes.
	 */
	private ImageLoader mImageLoader;  // Volley影像載入器

	//資料來源
	private Context mContext;
	private Activity mActivity;

	//文章資料
	List<articles> ps = new ArrayList<articles>();

	//ListView類別宣告
	public ArticleListItemAdapter(Activity activity, Context context, List<articles> p){
		this.myInflater = LayoutInflater.from(context);

		mContext = context;  //將畫面ctx傳入context
		mActivity = activity;
		ps = p; //等於外部丟進來的ps

		mRequestQueue = Util.requestQueue(mContext);

		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
				private final LruCache<String, Bitmap>
						mCache = new LruCache<String, Bitmap>(20);
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}
			});
	}

	//表項目行數
	public int getCount() {
		return ps.size();
	}

	public Object getItem(int position) {
		return ps.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so an id names a row slot, not a post, and shifts when
		// the list changes.
		return position;
	}

	public View getView(int position, View convertview, ViewGroup parent)
	{
		ViewTag viewTag;

		// A null convertview means a new row: the layout is inflated without a parent and its
		// views are looked up once; a recycled row brings back the ViewTag set here.
		if(convertview == null){
			//讀入ROW
			convertview = myInflater.inflate(

								mContext.getResources()
								.getIdentifier(
											"com_torretix_sdk_article_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

			//將每個項目的內容裝到ViewTag
			viewTag = new ViewTag(

								(NetworkImageView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_TitleImg", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_Category", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_Title", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_LastEditDate", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_LastEditUser", "id", mContext.getPackageName()))
			);

			convertview.setTag(viewTag);	
		}
		else{
			//取出已存的viewTag
			viewTag = (ViewTag) convertview.getTag();
		}

		//日期轉換
		String ackwardRipOff = ps.get(position).LastEditDate.replace("/Date(","").replace(")/","");	
		// After stripping, "/Date(1500)/" becomes "1500", read as milliseconds since the epoch.
		// Anything left besides digits and a sign, such as an offset in "/Date(1500+0800)/", makes
		// Long.valueOf throw NumberFormatException, and a null LastEditDate fails earlier.
		Long timeInMillis = Long.valueOf(ackwardRipOff);
		Date eDate = new Date(timeInMillis);
		// A new SimpleDateFormat each call, in the device's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//呈現資料 
		viewTag.TitleImg.setImageUrl(ps.get(position).TitleImg, mImageLoader);
		viewTag.Category.setText(ps.get(position).Category);
		viewTag.Title.setText(ps.get(position).Title);
		viewTag.LastEditDate.setText(sdf.format(eDate));
		viewTag.LastEditUser.setText(ps.get(position).LastEditUser);

		return convertview;
	}

	/**
	 * The argument order is image, category, title, last edit date, last editor, matching getView.
	 */
	class ViewTag { 

		NetworkImageView TitleImg;
		TextView Category;
		TextView Title;
		TextView LastEditDate;
		TextView LastEditUser;

		public ViewTag(NetworkImageView i, TextView c, TextView t, TextView d, TextView u){
			TitleImg = i;
			Category = c;
			Title = t;
			LastEditDate = d;
			LastEditUser = u;
		}
	} 
}
