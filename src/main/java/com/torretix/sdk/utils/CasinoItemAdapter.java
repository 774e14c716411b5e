/*
 * Lists games in a ListView, each row with an icon, a name, a description and one button whose
 * label depends on whether the game's package is installed on the device. Rows are built from
 * names resolved with getIdentifier and cached in a ViewTag holder, as in the article adapter.
 * Each getView stores a CasinoPackageDetail for its row on the button. A click hands that object
 * to the BtnClickListener given to the constructor, which decides what to do. With a null
 * listener, clicks do nothing.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class CasinoItemAdapter extends BaseAdapter 
{
    private LayoutInflater myInflater;
	
	//圖片資訊
	private RequestQueue mRequestQueue;  // Volley佇列
    private ImageLoader mImageLoader;  // Volley影像載入器

    //資料來源
    private Context mContext;
	private Activity mActivity;

    //資料
	List<casinoItems> ps = new ArrayList<casinoItems>();
	
	//Event
	public interface BtnClickListener{
        /**
         * Receives the clicked button's tag, which getView sets to the CasinoPackageDetail of that
         * row.
         */
        void onBtnClick(Object o);
    }
	
	private BtnClickListener mClickListener = null;

    //ListView類別宣告
    public CasinoItemAdapter(Activity activity, 
							 Context context, 
							 List<casinoItems> p, 
							 BtnClickListener listener){
        this.myInflater = LayoutInflater.from(context);
       
        mContext = context;  //將畫面ctx傳入context
		mActivity = activity;
		ps = p; //等於外部丟進來的ps
		mClickListener = listener;
		
		// The app's one Volley queue and a 20-bitmap cache, as in the article adapter.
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
	
	/**
	 * getPackageInfo throws for a package that is not installed. Any exception, including that
	 * one, counts as not installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) 
	{
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		}
		
		catch (Exception e) {
			return false;
		}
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
        //宣告一個viewTag為容器，類別為ViewTag
        ViewTag viewTag;

        //如果convertview(可重用的item項目)為空
        if(convertview == null){
            //讀入ROW
            convertview = myInflater.inflate(

								mContext
								.getResources()
								.getIdentifier(
											"com_torretix_sdk_casino_item_adapter"
										  , "layout"
										  , mContext.getPackageName())
										  
								,null);

            //將每個項目的內容裝到ViewTag
            viewTag = new ViewTag(

								(NetworkImageView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_casino_item_img", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_casino_item_title", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_casino_item_dest", "id", mContext.getPackageName()))
							  , (Button) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_casino_item_button", "id", mContext.getPackageName()))
			);

            convertview.setTag(viewTag);	
        }
        else{
            //取出已存的viewTag
            viewTag = (ViewTag) convertview.getTag();
        }
		
		//圖片
		viewTag.itemImg.setImageUrl(ps.get(position).IconImgUrl, mImageLoader);
		viewTag.itemTitle.setText(ps.get(position).Name);
		viewTag.itemDesc.setText(ps.get(position).GameDesc);
		
		//檢查遊戲是否已經安裝
		boolean ins = isPackageInstalled(ps.get(position).GooglePlayPackageName, mContext);

		//SET動作按鈕
		//自帶參數
		CasinoPackageDetail p = new CasinoPackageDetail(ins
													   ,ps.get(position).GooglePlayUrl
													   ,ps.get(position).GooglePlayPackageName);
													   
		// Installed games get the open label, a gold background, dark text and padding taken from
		// a dimen resource. Games that are not installed get the download label.
		if(ins)
		{
			viewTag.downBtn.setText("開啟");
			viewTag.downBtn.setBackgroundResource(
				mContext
				.getResources()
				.getIdentifier(
					  "button_casino_gold"
					, "drawable"
					, mContext.getPackageName())
			);
			
			viewTag.downBtn.setTextColor(Color.parseColor("#222222"));
			
			//Padding
			float px = mContext.getResources().getDimension(
				mContext
				.getResources()
				.getIdentifier(
					  "casino_item_btn_padding"
					, "dimen"
					, mContext.getPackageName())
			);
			
			// getDimension already returns pixels for the current density, and the cast drops the
			// fraction, so 12.75 becomes 12.
			int pixels = (int) px;
			
			viewTag.downBtn.setPadding(pixels, pixels, pixels, pixels);
		}
		else
		{
			viewTag.downBtn.setText("下載");
		}
		
		//自帶參數
		viewTag.downBtn.setTag(p);  

		//Button Event
		viewTag.downBtn.setOnClickListener(new Button.OnClickListener(){			
			// The tag is read when the click happens, so a recycled button reports the row it was
			// last bound to.
			public void onClick(View v){
				
				if(mClickListener != null){
                  mClickListener.onBtnClick(v.getTag());
				}

			}		
		});

        return convertview;
    }
	
    /**
     * Holds one row's image, title, description and action button for reuse across recycled rows.
     */
    class ViewTag { 
	
        NetworkImageView itemImg;
		TextView itemTitle;
		TextView itemDesc;
		
		//操作按鈕
		Button downBtn;
		
		public ViewTag(
			NetworkImageView image
		  , TextView title
		  , TextView desc
		  , Button button){

			itemImg = image;
			itemTitle = title;
			itemDesc = desc;
			downBtn = button;
        }
    } 
}
