/*
 * Shows a URL in a full-screen, transparent dialog that holds a WebView, with a close button at
 * its top right. The constructor only stores the URL and context. onCreate runs when the dialog is
 * first shown; it builds the spinner and layout and starts the load through setUpWebView. The
 * inner WebViewClient shows the spinner while a page loads, reveals the hidden WebView when
 * loading finishes, hands sms: links to the messaging app, dismisses the dialog on load errors and
 * asks the user about SSL errors. Closing through the button or a key on the spinner goes through
 * onBack, which notifies WydWebView's current instance, if there is one, before dismissing.
 */
package com.valtano.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class WydWebViewUtils extends Dialog {
	/**
	 * Tag for the debug logs written on each redirect, page start and page finish.
	 */
	private static final String TAG = "Weibo-WebView";
	/**
	 * FILL and WRAP are static, so every instance of this dialog shares the same two params
	 * objects; both are replaced by other params when their views are added to a parent.
	 */
	static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static FrameLayout.LayoutParams WRAP = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Must be static because it is passed to super() in the constructor, before any instance field
	 * exists; the translucent theme lets content behind the dialog show outside the margins.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private static int left_margin = 0;
	private static int top_margin = 0;
	private static int right_margin = 0;
	private static int bottom_margin = 0;
	
	
	private String mUrl;
	private WebView mWebView;
	/**
	 * Created in onCreate, while onBack and the client callbacks use it, so they depend on
	 * onCreate having run first.
	 */
	private ProgressDialog mSpinner;
	private RelativeLayout mContent;
	/**
	 * Used for every view, the spinner, the SSL alert and the startActivity call for sms links.
	 */
	public Context webViewcontext;
	private RelativeLayout webViewContainer;
	private ImageView closeButton;
	/**
	 * Attached to the close button, so a tap on it follows the same close path as a key press on
	 * the spinner.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {
		// 点击图标关闭的监听事件
		public void onClick(View view) {
			onBack();
		}
	};

	/**
	 * @param context
	 *            该dialog运行的上下文环境
	 * @param url
	 *            必须指定需要显示的URL地址，否则Dialog将会处于空白的状态
	 */
	public WydWebViewUtils(Context context, String url) {
		super(context, theme);
		mUrl = url;
		webViewcontext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, which is why this comes
		// before addContentView at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置窗口全屏

		mSpinner = new ProgressDialog(webViewcontext);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题栏
		mSpinner.setMessage("Loading..."); // 设置进度对话框信息文本显示
		// Any key event on the spinner, not just back, closes the whole dialog through onBack;
		// returning false leaves the event to default handling as well.
		mSpinner.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				onBack();
				return false;
			}
		});

		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0); // 设置选项面板透明度

		// 整体界面容器
		mContent = new RelativeLayout(webViewcontext);
		// 设置WebDialog全部界面内容
		setUpWebView();
		  
		// Runs after setUpWebView has filled mContent with the container and the close button.
		addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
	}

	/**
	 *取消dialog
	 */
	protected void onBack() {
		if(WydWebView.getInstance()!=null){
			// The callback gets an empty string whenever the dialog is closed this way.
			WydWebView.getInstance().onCloseCallBack("");
		}
		// Any exception from dismissing the spinner is ignored, so dismiss() below still runs and
		// the dialog closes.
		try{
			mSpinner.dismiss();
		}catch(Exception e){
			
		}
		dismiss();
	}


	/**
	 * @Title: setUpWebView
	 * @Description: 布局初始化 设置对话框全部界面内容
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setUpWebView() {
		/* WebDialog全部内容容器 */
		webViewContainer = new RelativeLayout(webViewcontext);
		/* 网页显示界面 */
		mWebView = new WebView(webViewcontext);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Set before loadUrl, so the start, finish and error callbacks of the first load already
		// go through this client.
		mWebView.setWebViewClient(new WeiboWebViewClient());
		// Loading starts here, before the view is attached, so the page may already be loading
		// when the dialog appears.
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		// Kept invisible until onPageFinished, so only the spinner shows while the page loads.
		mWebView.setVisibility(View.INVISIBLE);

		closeButton = new ImageView(webViewcontext);
		closeButton.setLayoutParams(WRAP);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(backClickListener);

		
	    // Positions the container inside mContent; its margins come from the dimen resources set
	    // further down.
	    RelativeLayout.LayoutParams relativeLayoutLayoutParams = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    // Positions the web view inside the container, with the 10 dp margins set below.
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    //设置margin 
	    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    marginParams.setMargins(0, 0, 0, 0);
	    RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(marginParams);
	    // With no vertical rule, RelativeLayout places the button at the top, so it sits in the
	    // top-right corner.
	    buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 

		mContent.setBackgroundColor(Color.TRANSPARENT);
		Resources resources = webViewcontext.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float density = dm.density;
		
		// Converts 10 dp to pixels: density 1.5 gives 15 px and density 2.0 gives 20 px; the int
		// cast truncates, so 0.75 gives 7 px.
		lp.leftMargin = (int) (10*density);
		lp.topMargin = (int) (10*density);
		lp.rightMargin = (int) (10*density);
		lp.bottomMargin = (int) (10*density);
		
		// 添加按钮和内容
		webViewContainer.setBackgroundResource(MyResource.getResourceId(webViewcontext,"weibosdk_dialog_bg","drawable"));
		closeButton.setImageResource(MyResource.getResourceId(webViewcontext,"close_icon","drawable"));
		// lp replaces the FILL params set on the web view earlier.
		webViewContainer.addView(mWebView,lp);
		// getDimensionPixelSize converts each named dimension to whole pixels for the container's
		// margins.
		relativeLayoutLayoutParams.leftMargin = resources.getDimensionPixelSize(MyResource.getResourceId(webViewcontext,"weibosdk_dialog_left_margin","dimen"));
		relativeLayoutLayoutParams.topMargin = resources.getDimensionPixelSize(MyResource.getResourceId(webViewcontext,"weibosdk_dialog_top_margin","dimen"));
		relativeLayoutLayoutParams.rightMargin = resources.getDimensionPixelSize(MyResource.getResourceId(webViewcontext,"weibosdk_dialog_right_margin","dimen"));
		relativeLayoutLayoutParams.bottomMargin = resources.getDimensionPixelSize(MyResource.getResourceId(webViewcontext,"weibosdk_dialog_bottom_margin","dimen"));
		mContent.addView(webViewContainer, relativeLayoutLayoutParams);
		// Added after the container, so RelativeLayout draws the button on top of the web view.
		mContent.addView(closeButton, buttonLayoutParams);
	}


	/* 用于处理页面加载和交互的client */
	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirect URL: " + url);
			
			boolean ret = false;
			//处理短信链接
			if(url.startsWith("sms:")){
			    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			    // For example, "sms:12345" gives the address "12345"; replace removes every "sms:"
			    // occurrence, not only the prefix.
			    sendIntent.putExtra("address", url.replace("sms:", ""));
			    sendIntent.setType("vnd.android-dir/mms-sms");
			    webViewcontext.startActivity(sendIntent);
			    ret = true;
			}else{
			// Every other URL falls through to the default, which returns false and lets the
			// WebView load it itself.
			ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
	
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// This dismisses directly, without onBack, so the WydWebView close callback is not
			// invoked on load errors.
			WydWebViewUtils.this.dismiss(); //关闭对话框
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			// 页面开始加载
			super.onPageStarted(view, url, favicon);
			// Runs on every page start, including redirects, so the spinner can reappear during a
			// single navigation.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			// 页面加载完毕
			super.onPageFinished(view, url);
			// Checks isShowing first because onPageFinished can run without a matching show.
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
			mWebView.setVisibility(View.VISIBLE);
		}

		/**
		 * webview发生SSL错误时弹出对话框：证书无效的页面不加载，两个按钮都取消加载（handler.cancel()）。
		 * 
		 * @param view
		 *            The WebView that is initiating the callback.
		 * @param handler
		 *            An {@link android.webkit.SslErrorHandler SslErrorHandler} object
		 *            that will handle the user's response.
		 * @param error
		 *            The SSL error object.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		
		    // Kept for any primary error the switch does not list.
		    String message = "Certificate error.";
		    switch (error.getPrimaryError()) {
		        case SslError.SSL_UNTRUSTED:
		            message = "Certificate is untrusted.";
		            break;

		        case SslError.SSL_EXPIRED:
		            message = "Certificate has expired.";
		            break;

		        case SslError.SSL_IDMISMATCH:
		            message = "Certificate ID is mismatched.";
		            break;

		        case SslError.SSL_NOTYETVALID:
		            message = "Certificate is not yet valid.";
		            break;
		    }
		    // For example, an expired certificate produces "Certificate has expired. Do you want
		    // to continue anyway?".
		    message += " Do you want to continue anyway?";
		    new AlertDialog.Builder(webViewcontext)
		           .setIconAttribute(android.R.attr.alertDialogIcon)
		            .setTitle("SSL Certificate Error")
		            .setMessage(message)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) { 
		                      // 第一个按钮的回调函数，取消加载
		                   handler.cancel();
		                     dialog.dismiss();
		               }    
		           })
		           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
		                      // 第二个按钮的回调函数，取消加载
		                   handler.cancel();
		                     dialog.dismiss();
		               }    
		           })
		          .show();
		    
		}
		
	}

	private void handleRedirectUrl(WebView view, String url) {
	}

}
