/*
 * Binds redeemed prizes to list rows. getView inflates a row layout found by name, keeps its three
 * TextViews in a ViewTag on the row's tag for recycled rows, and fills them from the prize at that
 * position. It sets the prize name, the code after a label string, and TakeDate turned from its
 * "/Date(ms)/" form into a label plus local "yyyy-MM-dd HH:mm:ss".
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the redeemed prizes with their codes. It holds the caller's list itself rather than
 * a copy.
 */
public class PrizeLogListItemAdapter extends BaseAdapter 
{
	private LayoutInflater myInflater;

	//資料來源
	private Context mContext;
	private Activity mActivity;

	//兌換紀錄資料
	List<invitePrizelog> ps = new ArrayList<invitePrizelog>();

	//ListView類別宣告
	public PrizeLogListItemAdapter(Activity a, Context ctx, List<invitePrizelog> p){
		this.myInflater = LayoutInflater.from(ctx);

		mContext = ctx;  //將畫面ctx傳入context
		mActivity = a;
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
		// The id is the position itself, not tied to any prize, so it shifts when the list
		// changes.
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
											"com_torretix_sdk_prize_log_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())

								,null);

			//將每個項目的內容裝到ViewTag
			viewTag = new ViewTag(

								(TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_prize_log_PrizeName", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_prize_log_Password", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_prize_log_TakeDate", "id", mContext.getPackageName()))
			);

			convertview.setTag(viewTag);	
		}
		else{
			//取出已存的viewTag
			viewTag = (ViewTag) convertview.getTag();
		}

		//日期轉換
		String ackwardRipOff = ps.get(position).TakeDate.replace("/Date(","").replace(")/","");	
		// Once stripped, "/Date(1500)/" leaves "1500", milliseconds since the epoch; text with
		// other characters, such as an offset, makes Long.valueOf throw NumberFormatException.
		Long timeInMillis = Long.valueOf(ackwardRipOff);
		Date eDate = new Date(timeInMillis);
		// Formats in the device's default time zone and locale, with a new formatter each bind.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//呈現資料 
		viewTag.PrizeName.setText(ps.get(position).PrizeName);
		// Label and code are joined with no separator; a null Password shows as the text "null".
		viewTag.Password.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_prize_log_password", "string", mContext.getPackageName())) + ps.get(position).Password);
		// The date label is looked up by name on each bind; an unknown name gives id 0, and
		// getString then throws Resources.NotFoundException.
		viewTag.TakeDate.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_prize_log_take_date", "string", mContext.getPackageName())) + sdf.format(eDate));

		return convertview;
	}

	/**
	 * The argument order is prize name, code, date, matching getView.
	 */
	class ViewTag { 

		TextView PrizeName;
		TextView Password;
		TextView TakeDate;

		public ViewTag(TextView n, TextView p, TextView t){
			PrizeName = n;
			Password = p;
			TakeDate = t;
		}
	} 
}
