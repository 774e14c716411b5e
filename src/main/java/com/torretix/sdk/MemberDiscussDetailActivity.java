/*
 * Shows the replies of one discussion board in a paged grid and lets the user post a comment to
 * that board. onCreate looks up views and strings by resource name, reads the board id, state and
 * title from the Intent extras, and starts loading page 1. Each GetArticleDetailListTask appends
 * one page to the shared list pl and rebinds the grid. The scroll listener asks for the next page
 * only while the loadingMore and stopLoadingData flags allow it. MakeCommentTask sends the text
 * held in m_Text, then clears pl and reloads from page 1.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.ArticleDetailListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.articleDetail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberDiscussDetailActivity extends Activity {
  Activity mActivity;
  Context mContext;
  GridView mlv;
  TextView bTitle;
  String boardId;

  LinearLayout loadingView;
  ImageButton bBack;
  ImageButton bComment;

  /**
   * Holds the text from the comment dialog; MakeCommentTask reads it on its background thread
   * after the positive button sets it.
   */
  String m_Text = "";
  /**
   * Every reply loaded so far, across all pages, in the order received; the adapter is rebuilt
   * over this whole list after each page.
   */
  List<articleDetail> pl = new ArrayList<articleDetail>();

  String _gameId;
  String _facId;
  String _facKey;

  /**
   * Starts true so that scroll events fired before page 1 arrives cannot start a second load; each
   * list task sets it true before running and false when done.
   */
  Boolean loadingMore = true;
  /**
   * Set once the server returns an empty page, which stops further scroll loads; only
   * MakeCommentTask clears it again.
   */
  Boolean stopLoadingData = false;
  /**
   * Page number sent as pageNum, counting from 1.
   */
  private int currentPage = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;
    mContext = this;
    setContentView(getResources().getIdentifier("com_torretix_sdk_article_detail_list", "layout", getPackageName()));

    loadingView = (LinearLayout) findViewById(getResources()
        .getIdentifier("com_torretix_sdk_article_detail_loading", "id", mContext.getPackageName()));
    mlv = (GridView) findViewById(getResources().getIdentifier("com_torretix_sdk_article_detail_list", "id", mContext.getPackageName()));
    bTitle = (TextView) findViewById(getResources().getIdentifier("com_torretix_sdk_article_detail_title", "id", mContext.getPackageName()));
    bBack = (ImageButton) findViewById(getResources().getIdentifier("com_torretix_sdk_article_detail_backButton", "id", mContext.getPackageName()));
    bComment = (ImageButton) findViewById(getResources().getIdentifier("com_torretix_sdk_article_detail_commentBtn", "id", mContext.getPackageName()));

    _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
    _facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
    _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));

    Bundle bundle = getIntent().getExtras();
    // Missing extras fall back to board "1", state 1 and an empty title.
    boardId = bundle.getString("BoardId", "1");
    Integer bState = bundle.getInt("BoardState", 1);
    // Board state 3 hides the comment button, so no comment can be posted from this screen.
    if (bState == 3) {
      bComment.setVisibility(View.GONE);
    }
    String BoardTitle = bundle.getString("BoardTitle", "");
    bTitle.setText(BoardTitle);

    new GetArticleDetailListTask().execute(Integer.toString(currentPage));

    mlv.setOnScrollListener(new GridView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With firstVisibleItem 10, visibleItemCount 6 and totalItemCount 16, lastInScreen is 16,
        // so the last row is on screen and the next page is requested.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount && loadingMore == false && stopLoadingData == false) {
          currentPage++;
          new GetArticleDetailListTask().execute(Integer.toString(currentPage));
        }
      }
    });

    bBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Back opens MemberDiscussActivity anew and finishes this screen, rather than returning
        // through the back stack.
        Intent intent = new Intent(mActivity, MemberDiscussActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
      }
    });

    bComment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_article_comment_title", "string", mActivity.getPackageName())));
        final EditText input = new EditText(MemberDiscussDetailActivity.this.mContext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mActivity.getPackageName())), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            m_Text = input.getText().toString();
            // Empty input posts nothing; any other text, even spaces only, is sent.
            if (!m_Text.equals("")) {
              new MakeCommentTask().execute();
            }
          }
        });
        builder.setNegativeButton(getString(getResources().getIdentifier("com_torretix_sdk_cancel", "string", mActivity.getPackageName())), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

        builder.show();
      }
    });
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
   * Result passed from background work to the UI thread. ReturnMsgNo is 1 on success, -9 when an
   * exception was caught, or the server's own code with its ReturnMsg.
   */
  class ReturnClass {
    public int ReturnMsgNo;
    public String ReturnMsg;
    public Object ReturnObject;
  }

  class GetArticleDetailListTask extends AsyncTask<String, Void, ReturnClass> {

    @Override
    protected void onPreExecute() {
      loadingMore = true;
    }

    @Override
    protected ReturnClass doInBackground(String... params) {
      ReturnClass r = new ReturnClass();
      String pagenum = params[0];
      String hash = "";
      try {
        // The hash is SHA-256 over boardId, page number and board key joined with no separator; if
        // hashing throws, the request is still sent with an empty hash.
        hash = Util.sha256(boardId + pagenum + Settings.MEMBER_BOARD_KEY);
      } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      }

      try {
        String url = Settings.MEMBER_ARTICLE_DETAIL_LIST_URL + "?boardId=" + boardId + "&pageNum=" + pagenum + "&hash=" + hash;
        String retSrc = Util.getJson(url);
        JSONObject json = new JSONObject(retSrc);
        int ReturnMsgNo = json.getInt("ReturnMsgNo");
        if (ReturnMsgNo == 1) {
          // Android's getString coerces a nested object to text, so re-parsing accepts replyPaged
          // and DiscussionReplyList whether they are sent as objects or as JSON strings.
          JSONObject replyJson = new JSONObject(json.getString("replyPaged"));
          JSONArray article_list = new JSONArray(replyJson.getString("DiscussionReplyList"));
          // An empty page still counts as success and appends nothing; it only ends further
          // paging.
          if (article_list.length() == 0) {
            stopLoadingData = true;
          }
          List<articleDetail> page = new ArrayList<articleDetail>();
          for (int i = 0; i < article_list.length(); i++) {
            articleDetail article = new articleDetail();
            article.Id = article_list.getJSONObject(i).getInt("Id");
            article.CommentUserId = article_list.getJSONObject(i).getString("CommentUserId");
            article.Content = article_list.getJSONObject(i).getString("Content");
            article.Floor = article_list.getJSONObject(i).getInt("Floor");
            article.CreateDate = article_list.getJSONObject(i).getString("CreateDate");
            article.LastEditDate = article_list.getJSONObject(i).getString("LastEditDate");
            article.BoardImgUrl = article_list.getJSONObject(i).getString("BoardImgUrl");
            article.UserIp = article_list.getJSONObject(i).getString("UserIp");
            page.add(article);
          }
          r.ReturnMsgNo = 1;
          r.ReturnObject = page;
        } else {
          r.ReturnMsgNo = ReturnMsgNo;
          r.ReturnMsg = json.getString("ReturnMsg");
        }
      } catch (Exception e) {

        // Any network, parse or missing-key failure becomes code -9 with the exception message.
        r.ReturnMsgNo = -9;
        r.ReturnMsg = e.getMessage();
      }
      return r;
    }

    @Override
    protected void onPostExecute(ReturnClass result) {
      loadingView.setVisibility(View.GONE);
      if (result.ReturnMsgNo == 1) {
        pl.addAll((List<articleDetail>) result.ReturnObject);
        // Setting a new adapter resets the scroll, so the first visible row is saved first.
        int currentPosition = mlv.getFirstVisiblePosition();

        ArticleDetailListItemAdapter adapter = new ArticleDetailListItemAdapter(mActivity, mContext, pl);
        mlv.setAdapter(adapter);

        if (currentPage != 1) {
          // Later pages restore the scroll one row past the saved position; page 1 stays at the
          // top.
          mlv.setSelection(currentPosition + 1);
        }
        loadingMore = false;
      } else {
        // the failed page is asked for again at the next scroll
        currentPage--;
        loadingMore = false;
        // Shows the server's message or the exception text.
        Toast.makeText(mContext, result.ReturnMsg, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Maps a tapped grid position to its entry in pl by the same index.
   */
  class ListItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      int articleId = pl.get(position).Id;
    }
  }

  class MakeCommentTask extends AsyncTask<Void, Void, ReturnClass> {

    @Override
    protected void onPreExecute() {
      loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected ReturnClass doInBackground(Void... params) {
      ReturnClass r = new ReturnClass();
      String userId = Util.getUserId(mContext);
      String userIp = Util.getIPAddress(true);
      String hash = "";
      try {
        // This hash covers boardId, IP, user id and key but not the comment text.
        hash = Util.sha256(boardId + userIp + userId + Settings.MEMBER_BOARD_KEY);
      } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      }
      try {
        // Only the comment text is URL-encoded as UTF-8; the other values are appended as they
        // are.
        String url = Settings.MEMBER_ARTICLE_MAKE_COMMENT_URL + "?boardId=" + boardId + "&content=" + URLEncoder.encode(m_Text, "UTF-8") + "&userIp=" + userIp + "&userId=" + userId + "&hash=" + hash;
        String retSrc = Util.getJson(url);
        JSONObject json = new JSONObject(retSrc);

        r.ReturnMsgNo = json.getInt("ReturnMsgNo");
        r.ReturnMsg = json.getString("ReturnMsg");
      } catch (Exception e) {
        r.ReturnMsgNo = -9;
        r.ReturnMsg = e.getMessage();
      }
      return r;
    }

    @Override
    protected void onPostExecute(ReturnClass result) {
      loadingView.setVisibility(View.GONE);
      // The toast shows the server or exception message for both success and failure.
      Toast.makeText(mContext, result.ReturnMsg, Toast.LENGTH_LONG).show();
      // refresh article
      pl.clear();
      // The list reloads from page 1 after every attempt, so a posted comment appears and paging
      // is re-enabled.
      currentPage = 1;
      stopLoadingData = false;
      new GetArticleDetailListTask().execute(Integer.toString(currentPage));
    }
  }
}
