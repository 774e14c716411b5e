/*
 * Feeds a ListView with article replies. Each row shows the floor and user, the HTML content, the
 * creation and last-edit times, a partly masked IP and an image loaded through Volley. Layout and
 * view names are resolved at runtime with getIdentifier against the host package. A ViewTag holder
 * kept in each row's tag lets recycled rows skip the view lookups. The list passed to the
 * constructor is kept by reference, so each getView reads whatever that list holds at the time.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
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

public class ArticleDetailListItemAdapter extends BaseAdapter 
{
    private LayoutInflater myInflater;
	
	//圖片資訊
	private RequestQueue mRequestQueue;  // Volley佇列
    private ImageLoader mImageLoader;  // Volley影像載入器

    //資料來源
    private Context mContext;
	private Activity mActivity;

    //文章帖子資料
	List<articleDetail> ps = new ArrayList<articleDetail>();

    //ListView類別宣告
    public ArticleDetailListItemAdapter(Activity activity, Context context, List<articleDetail> p){
        this.myInflater = LayoutInflater.from(context);
       
        mContext = context;  //將畫面ctx傳入context
		mActivity = activity;
		// The caller's list object itself is kept, not a copy, so changes to it appear once the
		// ListView is told the data changed.
		ps = p; //等於外部丟進來的ps
		
		// The app's one Volley queue. The 20-slot LruCache counts bitmaps, not
		// bytes, since sizeOf is not overridden.
		mRequestQueue = Util.requestQueue(mContext);

        // Bitmaps are kept in memory keyed by URL, so an image already cached is shown without a
        // new network request.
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
        return ps.size();  //這邊不能定數字要用SIZE
    }

    public Object getItem(int position) {
        return ps.get(position);
    }

    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an item when the list changes.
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
											"com_torretix_sdk_article_detail_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

            //將每個項目的內容裝到ViewTag
            viewTag = new ViewTag(

								(TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_detail_title", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_detail_createDate", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_detail_content", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_detail_lastupdate", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_article_detail_userIp", "id", mContext.getPackageName()))
							  , (NetworkImageView) convertview.findViewById(mContext.getResources()
							  .getIdentifier("com_torretix_sdk_article_img", "id", mContext.getPackageName()))
			);

            // Storing the holder as the tag lets the else branch reuse the found views.
            // getIdentifier returns 0 for a name missing from the host package, and that breaks
            // inflation or leaves a null view.
            convertview.setTag(viewTag);	
        }
        else{
            //取出已存的viewTag
            viewTag = (ViewTag) convertview.getTag();
        }
		
		//日期轉換
		String ackwardRipOff1 = ps.get(position).CreateDate.replace("/Date(","").replace(")/","");	
		// CreateDate arrives as text like /Date(1500000000000)/, and removing the wrapper leaves
		// the millisecond count. Any other text left over, such as a time-zone offset, makes
		// Long.valueOf throw NumberFormatException.
		Long timeInMillis1 = Long.valueOf(ackwardRipOff1);
		Date eDate1 = new Date(timeInMillis1);
		
		String ackwardRipOff2 = ps.get(position).LastEditDate.replace("/Date(","").replace(")/","");	
		Long timeInMillis2 = Long.valueOf(ackwardRipOff2);
		Date eDate2 = new Date(timeInMillis2);
		
		// The format uses the device's default time zone, so /Date(0)/ shows as 1970-01-01
		// 00:00:00 only on a device set to UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		
		//呈現資料 
		viewTag.Title.setText("#" + ps.get(position).Floor.toString() + " " + ps.get(position).CommentUserId);
		// Content is parsed as HTML, so its tags style the text instead of appearing literally.
		viewTag.Content.setText(Html.fromHtml(ps.get(position).Content));
		viewTag.CreateDate.setText(sdf.format(eDate1));
		viewTag.LastEditDate.setText(sdf.format(eDate2));
		viewTag.UserIp.setText(maskIp(ps.get(position).UserIp));
		// NetworkImageView fetches BoardImgUrl through the loader and its 20-entry cache built in
		// the constructor.
		viewTag.contentImg.setImageUrl(ps.get(position).BoardImgUrl, mImageLoader);
		
        return convertview;
    }
	
	String maskIp(String ip)
	{
		if(ip.indexOf(".") != -1)
		{
			String[] parts = ip.split("\\.");
			
			if(parts.length == 4)
			{
				return String.format("%s.x.x.%s", parts[0], parts[3]);
			}
		}
		
		return ip;
	}
	
    /**
     * Holds the six views of one row so getView can fill them without calling findViewById.
     */
    class ViewTag { 
	
        TextView Title;
		TextView CreateDate;
		TextView Content;
		TextView LastEditDate;
		TextView UserIp;		
		NetworkImageView contentImg;
		
		public ViewTag(
			TextView t
		  , TextView c
		  , TextView m
		  , TextView l
		  , TextView u
		  , NetworkImageView i){

            Title = t;
			CreateDate = c;
			Content = m;
			LastEditDate = l;
			UserIp = u;
			contentImg = i;
        }
    } 
}
