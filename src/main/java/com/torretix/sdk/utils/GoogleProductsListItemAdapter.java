/*
 * Binds Google product rows for a spinner. getView inflates a row layout found by name, keeps its
 * four TextViews in a ViewTag on the row's tag for reuse by recycled rows, and fills them from the
 * product at that position. Price, base points and bonus points each follow a label string looked
 * up by name, while the description is set as it is.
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
 * Google Play product rows of the Google product spinner. It holds the caller's list itself
 * rather than a copy.
 */
public class GoogleProductsListItemAdapter extends BaseAdapter 
{
	private LayoutInflater myInflater;

	//資料來源
	private Context mContext;
	private Activity mActivity;

	//Google 商品資料
	List<gProduct> ps = new ArrayList<gProduct>();

	//ListView類別宣告
	public GoogleProductsListItemAdapter(Activity activity, Context context, List<gProduct> p){
		this.myInflater = LayoutInflater.from(context);

		mContext = context;  //將畫面ctx傳入context
		mActivity = activity;
		// Kept by reference, so getCount and getItem throw NullPointerException if p is null.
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
		// The id is the position itself, so it shifts whenever the list changes.
		return position;
	}

	public View getView(int position, View convertview, ViewGroup parent)
	{
		ViewTag viewTag;

		// Only a new row is inflated and searched for its views; a recycled row carries the
		// ViewTag set below.
		if(convertview == null){
			//讀入ROW
			convertview = myInflater.inflate(

								mContext.getResources()
								.getIdentifier(
											"com_torretix_sdk_gproducts_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

			//將每個項目的內容裝到ViewTag
			viewTag = new ViewTag(

								(TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_Price", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_PointOriginal", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_PointBonus", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_ProductDesc", "id", mContext.getPackageName()))
			);

			convertview.setTag(viewTag);	
		}
		else{
			//取出已存的viewTag
			viewTag = (ViewTag) convertview.getTag();
		}

		//呈現資料 
		viewTag.Price.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_price_label", "string", mContext.getPackageName())) + String.valueOf(ps.get(position).Price));
		viewTag.PointOriginal.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_point_original", "string", mContext.getPackageName())) + String.valueOf(ps.get(position).PointOriginal));
		viewTag.PointBonus.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_gproducts_point_bonus", "string", mContext.getPackageName())) + String.valueOf(ps.get(position).PointBonus));
		viewTag.ProductDesc.setText(ps.get(position).ProductDesc);

		return convertview;
	}

	/**
	 * The argument order is price, points, bonus points, description, matching getView.
	 */
	class ViewTag { 

		TextView Price;
		TextView PointOriginal;
		TextView PointBonus;
		TextView ProductDesc;

		public ViewTag(TextView p, TextView o, TextView b, TextView d){
			Price = p;
			PointOriginal = o;
			PointBonus = b;
			ProductDesc = d;
		}
	} 
}
