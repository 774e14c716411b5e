/*
 * Lists casino games fetched from the server as a single row of grid cells with install-or-visit
 * buttons. onCreate inflates the layout by resource name and wires the header buttons: right
 * closes, left opens a fixed web page. It then starts GetCasinoGameListTask. The task shows the
 * loading view and downloads and parses the list off the UI thread. It then hides the loader and
 * either sizes the grid to one column per game with a CasinoItemAdapter, or shows the error as a
 * toast. onStart and onStop report the screen to Google Analytics.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.CasinoItemAdapter;
import com.torretix.sdk.utils.CasinoPackageDetail;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.casinoItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasinoBoardActivity extends Activity {
	String _gameId;
	String _facId;
	String _facKey;
	Activity mActivity;
	Context mContext;
	private LinearLayout loadingView;
	private Button rightBtn;
	private Button leftBtn;
	private GridView CasinoGridView;
	/**
	 * Starts empty and is replaced wholesale by the fetched list in onPostExecute.
	 */
	List<casinoItems> casinoItemList=new ArrayList<casinoItems>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android throws if a window feature is requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mActivity =this;
		mContext = this;
		
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_casino", "layout", getPackageName()));
		loadingView = (LinearLayout) findViewById(getResources().getIdentifier("com_torretix_casino_loading", "id", mContext.getPackageName()));
		CasinoGridView = (GridView) findViewById( getResources().getIdentifier("com_torretix_casino_grid_view", "id", mContext.getPackageName()));
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Sizes the activity window to full width and content height.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		
		rightBtn = (Button) findViewById( getResources().getIdentifier("com_torretix_casino_header_right_btn", "id", mContext.getPackageName()));
		leftBtn = (Button) findViewById( getResources().getIdentifier("com_torretix_casino_header_left_btn", "id", mContext.getPackageName()));

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://test.member.portal.example/casino_test/"));
				startActivity(browserIntent);
			}
		});
		new GetCasinoGameListTask().execute();
	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Makes each header button square by copying its laid-out height into its width. Heights
        // are only known after layout, which has happened once the window gets focus. This runs on
        // every focus change, including losing focus.
        ViewGroup.LayoutParams lparams =leftBtn.getLayoutParams();
        lparams.width=leftBtn.getHeight();
        leftBtn.setLayoutParams(lparams);
        ViewGroup.LayoutParams rparams =rightBtn.getLayoutParams();
        rparams.width=rightBtn.getHeight();
        rightBtn.setLayoutParams(rparams);
    }
	@Override
	  public void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  }
	  @Override
	  public void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  }
	/**
	 * Carries the task outcome to the UI thread: ReturnMsgNo 1 with a List<casinoItems> in
	 * ReturnObject, or a failure code with ReturnMsg.
	 */
	class ReturnClass {
		public int ReturnMsgNo;
		public String ReturnMsg;
		public Object ReturnObject;
	}
	class ListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
		}
	}
	class GetCasinoGameListTask extends AsyncTask<String,Void,ReturnClass>{
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
		}
		@Override
		protected ReturnClass doInBackground(String... params) {
			ReturnClass r= new ReturnClass();
			try{
				// The app's package name is sent so the server can choose the game list for this
				// app.
				String url = Settings.CASINO_GET_GAMES_URL+"?packageName="+getPackageName();
				String retSrc = Util.getJson(url);
				JSONObject j=new JSONObject(retSrc);
				int ReturnMsgNo = j.getInt("ReturnMsgNo");
				if(ReturnMsgNo==1){
					// GameList is read with getString and parsed again, which accepts both a
					// nested JSON array and an array encoded as a string.
					JSONArray casino_game_list = new JSONArray(j.getString("GameList"));
					List<casinoItems> _mList = new ArrayList<casinoItems>();
					for(int i=0;i<casino_game_list.length();i++){
						casinoItems p = new casinoItems();
						// Every field is required: one missing key in any entry throws, and the
						// catch below drops the whole list with code -9.
						p.FactoryName = casino_game_list.getJSONObject(i).getString("FactoryName");
						p.Name = casino_game_list.getJSONObject(i).getString("Name");
						p.IconImgUrl = casino_game_list.getJSONObject(i).getString("IconImgUrl");
						p.StatusDesc = casino_game_list.getJSONObject(i).getString("StatusDesc");
						p.WebSiteUrl = casino_game_list.getJSONObject(i).getString("WebSiteUrl");
						p.AppleUrl = casino_game_list.getJSONObject(i).getString("AppleUrl");
						p.GooglePlayPackageName = casino_game_list.getJSONObject(i).getString("GooglePlayPackageName");
						p.GameDesc = casino_game_list.getJSONObject(i).getString("GameDesc");
						p.GooglePlayUrl = casino_game_list.getJSONObject(i).getString("GooglePlayUrl");
						_mList.add(p);
					}
					r.ReturnMsgNo=1;
					r.ReturnObject = _mList;
				}else{
					// Any server code other than 1 is passed through with the server's own
					// message.
					r.ReturnMsgNo = ReturnMsgNo;
					r.ReturnMsg = j.getString("ReturnMsg");
				}
			}catch(Exception e){
				// -9 marks a local failure of any kind (network, JSON or other), and the
				// exception's message becomes the toast text.
				r.ReturnMsgNo = -9;
				r.ReturnMsg = e.getMessage();
			}
			return r;
		}
		@Override
		protected void onPostExecute(ReturnClass result) {
			loadingView.setVisibility(View.GONE);
			if(result.ReturnMsgNo==1){
				casinoItemList = (List<casinoItems>)result.ReturnObject;
				int size = casinoItemList.size();
				int length = getResources().getInteger(getResources().getIdentifier("casino_item_size", "integer", getPackageName())) ;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density  = dm.density;
				// Puts all games in one row with one column per game, each reserving
				// casino_item_size dp plus 20 dp. For example, 100 dp, 5 games and density 2.0
				// give a 1200 px grid and 200 px columns.
				int gridviewWidth = (int) ((length+20) * size * density);
				int itemWidth = (int) (length * density);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				CasinoGridView.setLayoutParams(params); 
				CasinoGridView.setColumnWidth(itemWidth); 
				// Spacing is given in raw pixels and is not scaled by density.
				CasinoGridView.setHorizontalSpacing(30); 
				CasinoGridView.setStretchMode(GridView.NO_STRETCH);
				CasinoGridView.setNumColumns(size); 
				

				CasinoItemAdapter adapter = new CasinoItemAdapter(mActivity, mContext, casinoItemList, new CasinoItemAdapter.BtnClickListener() { 
		            @Override 
		            public void onBtnClick(Object data) { 
		            	// The adapter passes a CasinoPackageDetail: installed packages are
		            	// launched directly, others open the game's URL in a browser.
		            	CasinoPackageDetail p = (CasinoPackageDetail)data;
		            	if(p.isInstall){
		            		//開啟 APP
		            		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(p.packageName);  
		            		startActivity(LaunchIntent);  
		            	}else{
		            		//開啟網站
		            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(p.Url));
		    				startActivity(browserIntent);
		            	}
		            } 
		        }); 
				CasinoGridView.setAdapter(adapter);
			}else{
				Toast.makeText(mContext, result.ReturnMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
