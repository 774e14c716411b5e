/*
 * Shows invite-log entries in a ListView. Each row gives the invite type, the amount after a
 * label, and the creation time. Like the other adapters, it resolves layout, view and string names
 * at runtime with getIdentifier. It keeps row views in a ViewTag holder in the row's tag and reads
 * directly from the list passed to the constructor.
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

public class LogListItemAdapter extends BaseAdapter 
{
    private LayoutInflater myInflater;

    //資料來源
    private Context mContext;
	private Activity mActivity;

    //推薦紀錄資料
	List<invitelog> ps = new ArrayList<invitelog>();

    //ListView類別宣告
    public LogListItemAdapter(Activity a, Context ctx, List<invitelog> p){
        this.myInflater = LayoutInflater.from(ctx);
       
        mContext = ctx;  //將畫面ctx傳入context
		mActivity = a;
		// The caller's list object is kept itself, so edits to it show up in later getView calls.
		ps = p; //等於外部丟進來的ps
    }

    //表項目行數
    public int getCount() {
        return ps.size();  //這邊不能定數字要用SIZE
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

								mContext.getResources()
								.getIdentifier(
											"com_torretix_sdk_log_list_item_adapter"
										  , "layout"
										  , mContext.getPackageName())
																	
								,null);

            //將每個項目的內容裝到ViewTag
            viewTag = new ViewTag(

								(TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_log_InviteType", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_log_InviteAmount", "id", mContext.getPackageName()))
							  , (TextView) convertview.findViewById(mContext.getResources().getIdentifier("com_torretix_sdk_log_CreateDate", "id", mContext.getPackageName()))
			);

            convertview.setTag(viewTag);	
        }
        else{
            //取出已存的viewTag
            viewTag = (ViewTag) convertview.getTag();
        }
		
		//日期轉換
		String ackwardRipOff = ps.get(position).CreateDate.replace("/Date(","").replace(")/","");	
		// CreateDate is expected as /Date(millis)/. After the wrapper is removed, anything other
		// than a plain number makes Long.valueOf throw NumberFormatException.
		Long timeInMillis = Long.valueOf(ackwardRipOff);
		Date eDate = new Date(timeInMillis);
		// The format follows the device's default time zone, so the same entry can show different
		// times on different devices.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String sDate = sdf.format(eDate);
		String InviteType;
		
		// Type 1 uses the first type string, and every other value, not only 2, uses the second.
		if(ps.get(position).InviteType == 1)
		{
			InviteType = mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_log_InviteType1", "string", mContext.getPackageName()));
		}
		else
		{
			InviteType = mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_log_InviteType2", "string", mContext.getPackageName()));
		}
		
		//呈現資料 
		viewTag.InviteType.setText(InviteType);
		// The amount is appended to the label string with no separator added, so a label L with
		// amount 50 displays as L50.
		viewTag.InviteAmount.setText(mContext.getString(mContext.getResources().getIdentifier("com_torretix_sdk_invite_log_InviteAmount", "string", mContext.getPackageName())) + String.valueOf(ps.get(position).InviteAmount));
		viewTag.CreateDate.setText(sDate);
        return convertview;
    }
	
    /**
     * Keeps one row's three text views so recycled rows skip findViewById.
     */
    class ViewTag { 
	
        TextView InviteType;
		TextView InviteAmount;
		TextView CreateDate;
		
		public ViewTag(TextView t, TextView a, TextView c){
            InviteType = t;
			InviteAmount = a;
			CreateDate = c;
        }
    } 
}
