package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows the page of extra "1758sdk_url". Close (button or back) gives RESULT_CANCELED. The payment
 * pages end on a URL carrying ReturnMsgNo (and tradeSeq), and the Facebook feed dialog ends on
 * FbShareActivity's redirect_uri: either one ends this screen with the page's result.
 */
public class WebViewActivity extends Activity {

	//FbShareActivity 的 redirect_uri
	static final String FB_SHARE_DONE_URL = "http://www.playhub.example/fb/share/done";

	Activity mActivity;
	WebView mWebView;
	Button mCloseBtn;

	//已回傳結果
	boolean mDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		setContentView(getResources().getIdentifier("com_torretix_sdk_webview", "layout", getPackageName()));

		mWebView = (WebView) findViewById(getResources().getIdentifier("com_torretix_sdk_webview_web", "id", getPackageName()));
		mCloseBtn = (Button) findViewById(getResources().getIdentifier("com_torretix_sdk_webview_close", "id", getPackageName()));

		if (getIntent().getBooleanExtra("showClose", false)) {
			mCloseBtn.setVisibility(View.VISIBLE);
		} else {
			mCloseBtn.setVisibility(View.GONE);
		}

		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePage();
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new SdkWebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("1758sdk_url"));
	}

	@Override
	public void onBackPressed() {
		closePage();
	}

	void closePage() {
		endPage(RESULT_CANCELED, null);
	}

	/**
	 * Decides on each URL the page goes to. Returns true when the URL ended this screen.
	 */
	boolean checkUrl(String url) {
		if (mDone) {
			return true;
		}
		if (url == null) {
			return false;
		}

		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical()) {
			return false;
		}

		//儲值頁面結束
		String msgNo = uri.getQueryParameter("ReturnMsgNo");
		if (msgNo != null) {
			int returnMsgNo;
			try {
				returnMsgNo = Integer.parseInt(msgNo.trim());
			} catch (NumberFormatException e) {
				returnMsgNo = -99;
			}
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ReturnMsgNo", returnMsgNo);
			returnIntent.putExtra("E758_tradeSeq", uri.getQueryParameter("tradeSeq"));
			endPage(RESULT_OK, returnIntent);
			return true;
		}

		//FB 分享結束: post_id 表示已分享, 沒有則是取消
		if (url.startsWith(FB_SHARE_DONE_URL)) {
			if (uri.getQueryParameter("post_id") != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", 1);
				endPage(RESULT_OK, returnIntent);
			} else {
				endPage(RESULT_CANCELED, null);
			}
			return true;
		}

		return false;
	}

	void endPage(int resultCode, Intent data) {
		mDone = true;
		setResult(resultCode, data);
		mActivity.finish();
	}

	/* 檢查每個導向的網址 */
	private class SdkWebViewClient extends WebViewClient {
		// Since API 24 the WebResourceRequest form calls this one with the request's URL.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (checkUrl(url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		// Redirects answering a form POST do not always pass through shouldOverrideUrlLoading.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (checkUrl(url)) {
				view.stopLoading();
				return;
			}
			super.onPageStarted(view, url, favicon);
		}
	}
}
