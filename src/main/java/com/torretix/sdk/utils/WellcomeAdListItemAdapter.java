/*
 * Fills each row of the welcome ad list with one ad's AdDesc text. getView inflates the row
 * layout, looked up by name, only when it gets no recycled view. It then keeps the row's TextView
 * in a ViewTag set as the row's tag, and on reuse reads that tag back, so recycled rows skip the
 * id lookups. Count and items are read straight from the caller's list on each call.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the welcome screen's ads. It holds the caller's list itself rather than a copy.
 */
public class WellcomeAdListItemAdapter extends BaseAdapter 
{
	private LayoutInflater myInflater;

	//資料來源
	private Context mContext;
	private Activity mActivity;

	//廣告資料
	List<Ads> ps = new ArrayList<Ads>();

	//ListView類別宣告
	public WellcomeAdListItemAdapter(Activity activity, Context context, List<Ads> p){
		this.myInflater = LayoutInflater.from(context);

		mContext = context;  //將畫面ctx傳入context
		mActivity = activity;
		ps = p; //等於外部丟進來的ps
	}

	//表項目行數
	public int getCount() {
		return ps.size();
	}

	public Object getItem(int position) {
		return ps.get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids follow positions and change when the list changes.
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
											"com_torretix_sdk_wellcome_ad_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

			//將每個項目的內容裝到ViewTag
			viewTag = new ViewTag(

								(TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_wellcome_ad_AdDesc", "id", mContext.getPackageName()))
			);

			// This tag is what the else branch reads back when the row is recycled.
			convertview.setTag(viewTag);	
		}
		else{
			//取出已存的viewTag
			viewTag = (ViewTag) convertview.getTag();
		}

		//呈現資料 
		viewTag.AdDesc.setText(ps.get(position).AdDesc);

		return convertview;
	}

	/**
	 * Holds the row's looked-up view so it is found once per inflated row.
	 */
	class ViewTag { 

		TextView AdDesc;

		public ViewTag(TextView d){
			AdDesc = d;
		}
	} 
}
