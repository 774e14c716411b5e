package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Product rows of the MyCard and MOL product spinners. It holds the caller's list itself rather
 * than a copy. The image is a plain ImageView: a Spinner detaches and re-attaches its selected row on
 * every layout, and a NetworkImageView drops its bitmap on detach and sets it again after the layout,
 * which asks for another layout, so the row would never settle nor show its image.
 */
public class ProductsListItemAdapter extends BaseAdapter 
{
	private LayoutInflater myInflater;

	//圖片資訊
	private RequestQueue mRequestQueue;  // Volley佇列
	private ImageLoader mImageLoader;  // Volley影像載入器

	//資料來源
	private Context mContext;
	private Activity mActivity;

	//商品資料
	List<product> ps = new ArrayList<product>();

	//ListView類別宣告
	public ProductsListItemAdapter(Activity activity, Context context, List<product> p){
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
		return position;
	}

	public View getView(int position, View convertview, ViewGroup parent)
	{
		ViewTag viewTag;

		if(convertview == null){
			//讀入ROW
			convertview = myInflater.inflate(

								mContext.getResources()
								.getIdentifier(
											"com_torretix_sdk_products_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

			//將每個項目的內容裝到ViewTag
			viewTag = new ViewTag(

								(ImageView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_products_ProductImg", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_products_Price", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_products_ProductDesc", "id", mContext.getPackageName()))
			);

			convertview.setTag(viewTag);	
		}
		else{
			//取出已存的viewTag
			viewTag = (ViewTag) convertview.getTag();
		}

		//呈現資料 
		mImageLoader.get(ps.get(position).ProductImg, ImageLoader.getImageListener(viewTag.ProductImg, 0, 0));
		viewTag.Price.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_price_label", "string", mContext.getPackageName())) + String.valueOf(ps.get(position).Price));
		viewTag.ProductDesc.setText(ps.get(position).ProductDesc);

		return convertview;
	}

	/**
	 * The argument order is image, price, description, matching getView.
	 */
	class ViewTag { 

		ImageView ProductImg;
		TextView Price;
		TextView ProductDesc;

		public ViewTag(ImageView i, TextView p, TextView d){
			ProductImg = i;
			Price = p;
			ProductDesc = d;
		}
	} 
}
