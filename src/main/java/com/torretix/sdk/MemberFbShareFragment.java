/*
 * Lets the user share a fixed link to Facebook and, after a successful share, asks a server for a
 * prize code and shows it with an option to copy it. onCreate sets up the Facebook SDK, the share
 * dialog, its callback manager and a Volley image loader. onCreateView inflates the layout by
 * resource name, reads the game and fac settings, loads the preview image and wires the button and
 * the share callbacks. The share result reaches those callbacks only because onActivityResult
 * forwards it to callbackManager. On success, GetSharePrizeTask signs a request with SHA-256,
 * calls the prize URL and reports the reply in a dialog.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.torretix.sdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class MemberFbShareFragment extends Fragment {

    /**
     * Set in onAttach and used for package names, the content resolver and the user id, including
     * from the background thread in GetSharePrizeTask.
     */
    private Activity mActivity;

    /**
     * Receives the Facebook activity results passed in by onActivityResult and routes them to the
     * callback registered on shareDialog.
     */
    CallbackManager callbackManager;

    ShareDialog shareDialog;

    NetworkImageView shareImg;
    Button shareBtn;

    LinearLayout loadingView;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * These three are read from string resources by name in onCreateView; _gameId also builds the
     * image URL, and all three go into the prize request and its hash.
     */
    String _gameId;
    String _facId;
    String _facKey;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK has to be initialized before the ShareDialog and CallbackManager below
        // are created.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);


        // Each fragment instance gets its own request queue, which onDestroy stops.
        mRequestQueue = Volley.newRequestQueue(getActivity());
        mImageLoader = new ImageLoader(this.mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as 1, so this memory cache keeps at most
            // 20 bitmaps, keyed by image URL.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layout and view ids are resolved by name against the host app's package through
        // getIdentifier rather than through R constants.
        View view = inflater.inflate(getResources().getIdentifier("com_torretix_sdk_fb_share", "layout", getActivity().getPackageName()), container, false);
        shareImg = (NetworkImageView)view.findViewById(getResources().getIdentifier("com_torretix_sdk_fb_share_img","id",getActivity().getPackageName()));
        shareBtn = (Button) view.findViewById(getResources().getIdentifier("com_torretix_sdk_fb_share_button", "id", getActivity().getPackageName()));
        loadingView = (LinearLayout) view.findViewById(getResources().getIdentifier("com_torretix_sdk_share_loading", "id", getActivity().getPackageName()));

        _gameId = getString(getResources().getIdentifier("E758_game_id","string", mActivity.getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id","string", mActivity.getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key","string", mActivity.getPackageName()));


        // The preview URL is the base URL, then the game id, then .jpg; for example, game id 12
        // gives base plus 12.jpg. The same URL is sent as the share image.
        shareImg.setImageUrl(Settings.MEMBER_FB_SHARE_IMG_URL+_gameId+".jpg",mImageLoader);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACCELEROMETER_ROTATION reads 1 when auto-rotate is on. When it is off, or unset
                // and so defaulting to 0, sharing is blocked and a message dialog is shown
                // instead.
                if(android.provider.Settings.System.getInt(mActivity.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 1) { //autorotation off
                    new AlertDialog.Builder(getActivity())
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                            .setMessage(getResources().getString(getResources().getIdentifier("com_torretix_sdk_share_autorotation", "string",getActivity().getPackageName())))
                            .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), null)
                            .show();
                }
                else {
                    // If the Facebook dialog cannot show link content, nothing happens and no
                    // message appears.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        // The loading overlay stays up until a callback hides it; on success,
                        // GetSharePrizeTask hides it in onPostExecute.
                        loadingView.setVisibility(View.VISIBLE);
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(getString(getResources().getIdentifier("com_torretix_sdk_fb_share_title", "string", mActivity.getPackageName())))

                                .setContentDescription(getString(getResources().getIdentifier("com_torretix_sdk_fb_share_desc", "string", mActivity.getPackageName())))
                                .setContentUrl(Uri.parse(Settings.MEMBER_FB_SHARE_URL))
                                .setImageUrl(Uri.parse(Settings.MEMBER_FB_SHARE_IMG_URL + _gameId + ".jpg"))
                                .build();

                        // The outcome returns through onActivityResult into callbackManager, which
                        // then calls the callback registered below.
                        shareDialog.show(linkContent);
                    }
                }
            }
        });

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // A successful share starts the prize request; doInBackground ignores any params.
                new GetSharePrizeTask().execute();
            }

            @Override
            public void onCancel() {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(getResources().getIdentifier("com_torretix_sdk_fb_share_cancel", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(getResources().getIdentifier("com_torretix_sdk_fb_share_error", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
            }
        });



        // The overlay starts hidden and is shown only while a share or a prize request is in
        // progress.
        loadingView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue, so pending image loads are dropped once the fragment is
        // destroyed.
        mRequestQueue.stop();
    }


    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the share callbacks registered in onCreateView would never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Holds the server reply. ReturnMsgNo 1 means success, and ReturnMsg then carries the prize
     * code; -9 marks a local failure, with the exception message. This task never fills
     * ReturnObject.
     */
    class ReturnClass{
        public int ReturnMsgNo;
        public String ReturnMsg;
        public Object ReturnObject;
    }

    class GetSharePrizeTask extends AsyncTask<String, Void, ReturnClass> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected MemberFbShareFragment.ReturnClass doInBackground(String... params) {

            ReturnClass ret = new ReturnClass();
            String _uid = Util.getUserId(mActivity);

            String _timestamp = Util.timestamp();
            String hash = "";
            try {
                // The hash covers facId, user id, gameId, timestamp and facKey joined in that
                // order; only the hash carries facKey, which never appears in the query string. If
                // SHA-256 is unavailable, hash stays empty and the request is still sent.
                hash = Util.sha256(_facId+_uid+_gameId+_timestamp+_facKey);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
            }

            try {
                // The query string carries the same fields as the hash, in the same order, with
                // the hash added.
                String url = Settings.MEMBER_FB_SHARE_PRIZE_URL +
                        "?facId=" + _facId + "&userId=" + _uid + "&gameId=" + _gameId + "&timestamp=" + _timestamp + "&hash=" + hash;

                // Any failure in the request or the JSON parsing, including a missing ReturnMsgNo
                // or ReturnMsg field, is caught below and turned into ReturnMsgNo -9.
                String retSrc = Util.getJson(url);

                JSONObject json = new JSONObject(retSrc);
                ret.ReturnMsgNo = json.getInt("ReturnMsgNo");
                ret.ReturnMsg = json.getString("ReturnMsg");

            } catch (Exception e) {
                ret.ReturnMsgNo = -9;
                ret.ReturnMsg = e.getMessage();
            }

            return ret;

        }

        @Override
        protected void onPostExecute(MemberFbShareFragment.ReturnClass result) {
            // UI work is skipped once the fragment is detached, since getResources and the dialogs
            // need an activity.
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);
            // Any code other than 1 is shown as an error dialog with the server's or the
            // exception's message.
            if (result.ReturnMsgNo != 1) {
                String msg = result.ReturnMsg;
                new AlertDialog.Builder(getActivity())
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                        .setMessage(msg)
                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), null)
                        .show();

            }
            else{
                // The literal placeholder prizecode in the resource string is replaced by the
                // code; for example, "Your code: prizecode" with code AB12 becomes "Your code:
                // AB12".
                String msg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_msg","string", getActivity().getPackageName())).replace("prizecode", result.ReturnMsg);
                // Copied into a final local so the button listener can capture it.
                final String code = result.ReturnMsg;
                new AlertDialog.Builder(getActivity())
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                        .setMessage(msg)
                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copy", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                                // Copies the bare code with an empty clip label, then confirms
                                // with a short toast.
                                android.content.ClipData clip = android.content.ClipData.newPlainText("", code);
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copied", "string", getActivity().getPackageName())), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
                        .show();
            }

        }//end onpost
    }//end GetSharePrizeTask

}
