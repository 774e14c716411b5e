/*
 * Shows the first page of discussion-board articles in a grid and opens the detail screen for a
 * tapped article. onCreate reads the game id from resources and starts GetArticleListTask for page
 * "1". The task signs its request with a SHA-256 hash, parses the board list in the background and
 * returns a ReturnClass, which onPostExecute turns into the grid's adapter. articleList is shared
 * between the task result and the click listener, which indexes it by grid position.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.ArticleListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.articles;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberDiscussActivity extends Activity {
	Activity mActivity;
	Context mContext;
	String _gameId;
	String _facId;
	String _facKey;
	/**
	 * Replaced with the parsed list only on success, when the click listener is also attached, so
	 * clicks always index the list behind the adapter.
	 */
	List<articles> articleList = new ArrayList<articles>();
	
	private GridView mlv;
	private LinearLayout loadingView;
	
	/**
	 * Carries the outcome across threads: ReturnMsgNo 1 means success with ReturnObject holding a
	 * List of articles, other values come from the server, and -9 marks a local exception together
	 * with its message.
	 */
	class ReturnClass {
		public String ReturnMsg;
		public int ReturnMsgNo;
		public Object ReturnObject;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
		
		setContentView(getResources().getIdentifier("com_torretix_sdk_article_list", "layout", getPackageName()));
		loadingView = (LinearLayout)findViewById(getResources().getIdentifier("com_torretix_sdk_article_loading", "id", mContext.getPackageName()));
		mlv = (GridView)findViewById(getResources().getIdentifier("com_torretix_sdk_article_list", "id", mContext.getPackageName()));
		
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));
		
		// The page number is passed as text so it can go unchanged into both the hash and the URL.
		new GetArticleListTask().execute("1");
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
	
	class GetArticleListTask extends
			AsyncTask<String, Void, MemberDiscussActivity.ReturnClass> {

		@Override
		protected void onPreExecute() {
			// The loading view stays visible until onPostExecute hides it, whatever the outcome.
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected MemberDiscussActivity.ReturnClass doInBackground(
				String... params) {

			ReturnClass result = new ReturnClass();
			String pagenum = params[0];
			String hash = "";
			
			try {
				// The hashed text is the game id, page and board key joined without separators;
				// for game "g1" and page "1" it begins with "g11"; if hashing throws, the request
				// is sent with an empty hash.
				hash = Util.sha256(_gameId + pagenum + Settings.MEMBER_BOARD_KEY);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {

			}

			try {

				String url = Settings.MEMBER_ARTICLE_LIST_URL + "?gameId="
						+ _gameId + "&pageNum=" + pagenum + "&hash=" + hash;

				// Network failures, malformed JSON and missing fields all fall through to the
				// catch branch as -9.
				String retSrc = Util.getJson(url);
				JSONObject json = new JSONObject(retSrc);


				int ReturnMsgNo = json.getInt("ReturnMsgNo");

				if (ReturnMsgNo == 1) {

					// Both nested values are read as text and parsed again, so each can arrive
					// either as a nested JSON value or as JSON text.
					JSONObject boardJson = new JSONObject(
							json.getString("boardPaged"));

					JSONArray article_list = new JSONArray(
							boardJson.getString("DiscussionBoardList"));
					List<articles> _mList = new ArrayList<articles>();
					
					for (int i = 0; i < article_list.length(); i++) {

						articles article = new articles();

						article.Id = article_list.getJSONObject(i).getInt("Id");
						article.Category = article_list.getJSONObject(i)
								.getString("Category");
						article.Title = article_list.getJSONObject(i)
								.getString("Title");
						article.TitleImg = article_list.getJSONObject(i)
								.getString("BoardTitleImg");
						article.LastEditDate = article_list.getJSONObject(i)
								.getString("LastEditDate");
						article.LastEditUser = article_list.getJSONObject(i)
								.getString("LastEditUser");
						article.State = article_list.getJSONObject(i).getInt(
								"StateId");

						_mList.add(article);
					}

					result.ReturnMsgNo = 1;
					result.ReturnObject = _mList;

					return result;
				} else {
					// Only ReturnMsgNo 1 changes the grid; any other result just hides the loading
					// view.
					result.ReturnMsgNo = ReturnMsgNo;
					result.ReturnMsg = json.getString("ReturnMsg");
				}

			} catch (Exception e) {
				result.ReturnMsgNo = -9;
				result.ReturnMsg = e.getMessage();
			}

			return result;

		}

		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		protected void onPostExecute(
				MemberDiscussActivity.ReturnClass result) {

			loadingView.setVisibility(View.GONE);

			if (result.ReturnMsgNo == 1) {
				// The unchecked cast holds because only the success path sets ReturnObject, and
				// always to a List of articles.
				articleList = (List<articles>) result.ReturnObject;
				ArticleListItemAdapter adapter = new ArticleListItemAdapter(
						mActivity, mContext, articleList);

				mlv.setAdapter(adapter);
				mlv.setOnItemClickListener(new ListItemClickListener());
			}
		}
	}

	class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Id, Title and State go to the detail screen as BoardId (as text), BoardTitle and
			// BoardState.
			Integer bId = articleList.get(position).Id;
			String bTitle = articleList.get(position).Title;
			Integer bState = articleList.get(position).State;

			Intent intent = new Intent(mActivity,
					MemberDiscussDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("BoardId", bId.toString());
			bundle.putString("BoardTitle", bTitle);
			bundle.putInt("BoardState", bState);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
			// Finishing here means that going back from the detail screen does not return to this
			// list.
			mActivity.finish();
		}
	}
}
