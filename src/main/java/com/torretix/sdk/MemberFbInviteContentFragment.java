/*
 * Shows a grid of invite prizes, the user's point total and a button that opens the Facebook app
 * invite dialog. When the view is created it starts GetPrizeTask and GetUserPointTask. Each
 * background task builds a query with a timestamp and a SHA-256 hash of ids and a key, fetches
 * JSON through Util.getJson, and updates views in onPostExecute. A successful invite runs
 * SendInviteTask, which reports the invite and then refreshes the points. Tapping a prize asks for
 * confirmation and runs RedeemPrizeTask, whose result shows a code to copy, a link to email
 * verification or an error. All tasks share loadingView, which is shown when a task starts and
 * hidden when it ends.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.torretix.sdk.utils.PrizeListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.prize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberFbInviteContentFragment extends Fragment {

    /**
     * The prize list on screen. GetPrizeTask.onPostExecute replaces it and builds the grid adapter
     * from it at the same moment, so ListItemClickListener can index it by grid position.
     */
    List<prize> pl = new ArrayList<prize>();

    /**
     * Non-null only while a prize fetch is running. onViewCreated starts new fetches only when it
     * is null, and onPostExecute and onCancelled reset it.
     */
    private GetPrizeTask mPrizeTask = null;

    private GridView mlv;
    private TextView mPoint;

    /**
     * Kept from onAttach and used for package-name lookups and Util calls, including inside
     * doInBackground.
     */
    private Activity mActivity;

    /**
     * Created in onCreate, before onCreateView registers the invite callback on appInviteDialog;
     * the callback fires only if onActivityResult passes results to callbackManager.
     */
    CallbackManager callbackManager;
    AppInviteDialog appInviteDialog;
    Button inviteBtn;

    private LinearLayout loadingView;

    /**
     * Read from string resources in onCreateView. The tasks started from onViewCreated and later
     * read them, so they are already set by then.
     */
    String _gameId;
    String _facKey;
    String _facId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sdkInitialize runs before CallbackManager and AppInviteDialog are created, because both
        // rely on the initialized SDK. The dialog is built with this fragment so that its result
        // comes back through this fragment's onActivityResult.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        appInviteDialog = new AppInviteDialog( this );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are looked up by name at runtime. getIdentifier returns 0 for an
        // unknown name, so renaming a resource breaks these lookups only when the code runs.
        View V = inflater.inflate(this.getResources().getIdentifier("com_torretix_sdk_fb_invite_prize", "layout", this.getActivity().getPackageName()), container, false);
        loadingView = (LinearLayout) V.findViewById(this.getResources().getIdentifier("com_torretix_sdk_fb_prize_loading", "id", this.getActivity().getPackageName()));
        mlv = (GridView)V.findViewById(this.getResources().getIdentifier("com_torretix_sdk_fb_prize_list", "id", this.getActivity().getPackageName()));
        mPoint = (TextView)V.findViewById(this.getResources().getIdentifier("com_torretix_sdk_fb_user_point", "id", this.getActivity().getPackageName()));
        inviteBtn = (Button) V.findViewById(this.getResources().getIdentifier("com_torretix_sdk_fb_invite_button", "id", this.getActivity().getPackageName()));
        // These values come from resources. GetPrizeTask, GetUserPointTask and RedeemPrizeTask
        // sign with Settings.CoFacId and Settings.CoFacKey instead. Only SendInviteTask and the
        // email-verification link use _facId and _facKey.
        _gameId = getString(this.getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
        _facId = getString(this.getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
        _facKey = getString(this.getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The invite goes ahead only when the system auto-rotate setting equals 1. If the
                // setting is off or absent (the default is 0), an alert explains this and nothing
                // is sent.
                if (android.provider.Settings.System.getInt(mActivity.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 1){
                    new AlertDialog.Builder(MemberFbInviteContentFragment.this.getActivity())
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(MemberFbInviteContentFragment.this.getResources().getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_msg_title", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                            .setMessage(MemberFbInviteContentFragment.this.getResources().getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_share_autorotation", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                            .setPositiveButton(MemberFbInviteContentFragment.this.getResources().getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_ok", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())), null)
                            .show();
                }else {
                    // If canShow is false, the click does nothing and the loading view stays
                    // hidden. Otherwise the loading view is shown here and stays up until
                    // onCancel, onError or SendInviteTask hides it.
                    if (AppInviteDialog.canShow()) {
                        loadingView.setVisibility(View.VISIBLE);
                        // The preview image URL is the base URL plus the game id plus ".jpg", so
                        // game id "12" gives base + "12.jpg".
                        AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(Settings.MEMBER_FB_SHARE_URL)
                            .setPreviewImageUrl(Settings.MEMBER_FB_INVITE_IMG_URL + _gameId + ".jpg")
                            .build();
                        appInviteDialog.show(content);
                    }
                }
            }
        });

        appInviteDialog.registerCallback(callbackManager,
                new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                            // The loading view is not hidden here. SendInviteTask shows it again
                            // in onPreExecute and hides it in onPostExecute.
                            new SendInviteTask().execute();
                    }

                    @Override
                    public void onCancel() {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(getResources().getIdentifier("com_torretix_sdk_fb_invite_cancel", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(getResources().getIdentifier("com_torretix_sdk_fb_invite_error", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
                    }
                });

        // The view starts hidden. GetPrizeTask.onPreExecute makes it visible once onViewCreated
        // starts the fetch.
        loadingView.setVisibility(View.GONE);

        return V;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If a prize fetch is still running, a recreated view starts no new tasks. After the fetch
        // finishes mPrizeTask is null again, so the next view creation fetches prizes and points
        // again. GetUserPointTask starts only inside this guard.
        if (mPrizeTask == null) {
            mPrizeTask = new GetPrizeTask();
            mPrizeTask.execute();

            new GetUserPointTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook dialog results arrive here. Without this forwarding, the registered
        // FacebookCallback would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the invite prize list. It returns ReturnMsgNo 1 with the list in ReturnObject, or the
     * server's code and message, or -9 with the exception text when any step throws.
     */
    class GetPrizeTask extends AsyncTask<Void, Void, ReturnClass> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ReturnClass doInBackground(Void... params) {
            ReturnClass r = new ReturnClass();

            String _timestamp = Util.timestamp();
            String h = "";
            try {
                // The hash joins Settings.CoFacId, gameId, timestamp and Settings.CoFacKey in that
                // order, and the key itself is not put in the URL. If sha256 throws, h stays empty
                // and the request is still sent.
                h = Util.sha256( Settings.CoFacId + _gameId + _timestamp + Settings.CoFacKey );
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }

            try {
                String url = Settings.MEMBER_INVITE_LIST_URL + "?facId="+Settings.CoFacId+"&gameId="+ _gameId +"&timestamp="+_timestamp+"&hash="+h+"&fb=1";
                String retSrc = Util.getJson( url );

                JSONObject j = new JSONObject(retSrc);
                int ReturnMsgNo = j.getInt("ReturnMsgNo");
                if (ReturnMsgNo == 1) {
                    // The InviteList value is read as text and then parsed on its own into an
                    // array.
                    JSONArray prizes = new JSONArray(j.getString("InviteList"));
                    List<prize> _mList = new ArrayList<>();
                    // A missing key or wrong type in any item throws, and the catch below turns
                    // the whole result into -9. In that case onPostExecute shows nothing new.
                    for (int i = 0; i < prizes.length(); i++) {
                        prize p = new prize();
                        p.Id = prizes.getJSONObject(i).getInt("Id");
                        p.InviteName = prizes.getJSONObject(i).getString("InviteName");
                        p.InviteDesc = prizes.getJSONObject(i).getString("Desc");
                        p.TypeName = prizes.getJSONObject(i).getString("TypeName");
                        p.PrizeId = prizes.getJSONObject(i).getInt("PrizeId");
                        p.PrizeName = prizes.getJSONObject(i).getString("PrizeName");
                        p.ImgUrl = prizes.getJSONObject(i).getString("ImgUrl");
                        p.InviteAmount = prizes.getJSONObject(i).getInt("InviteAmount");
                        p.RestrictAmount = prizes.getJSONObject(i).getInt("RestrictAmount");
                        p.LeftDay = prizes.getJSONObject(i).getInt("LeftDay");
                        _mList.add(p);
                    }

                    r.ReturnMsgNo = 1;
                    r.ReturnObject = _mList;

                    return r;
                }else{
                    r.ReturnMsgNo = ReturnMsgNo;
                    r.ReturnMsg = j.getString("ReturnMsg");
                }
            } catch (Exception e) {
                r.ReturnMsgNo = -9;
                r.ReturnMsg = e.getMessage();
            }

            return r;
        }

        @Override
        protected void onPostExecute(final ReturnClass result) {
            // A null activity means the fragment is detached. Returning here keeps resources and
            // views from being touched. Note that mPrizeTask is then not reset.
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);
            mPrizeTask = null;

            // Results other than 1 are dropped without a message, and the grid keeps what it
            // showed before.
            if ( result.ReturnMsgNo == 1 ) {
                pl = (List<prize>) result.ReturnObject;

                PrizeListItemAdapter a = new PrizeListItemAdapter(mActivity, getActivity(), pl);
                mlv.setAdapter(a);
                mlv.setOnItemClickListener(new ListItemClickListener());
            }
        }

        @Override
        protected void onCancelled() {
            mPrizeTask = null;
        }
    }

    /**
     * Fetches the point total for the user id from Util.getUserId, signing CoFacId, uid, timestamp
     * and CoFacKey. It returns null on any failure, so onPostExecute leaves the label as it was.
     */
    class GetUserPointTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            String _uid = Util.getUserId( mActivity );
            String _timestamp = Util.timestamp();
            String h = "";
            try {
                h = Util.sha256( Settings.CoFacId + _uid + _timestamp + Settings.CoFacKey );
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }

            Integer userPoint = null;
            try {
                String url = Settings.MEMBER_INVITE_USER_POINT_URL + "?facId="+Settings.CoFacId+"&userId="+ _uid +"&timestamp="+_timestamp+"&hash="+h;
                String retSrc = Util.getJson( url );

                JSONObject j = new JSONObject(retSrc);
                userPoint = j.getInt("Point");
            } catch (Exception e) {
            }

            return userPoint;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            if (getActivity() == null) return;
            // This task's onPreExecute does not show the shared loading view. It still hides it
            // here, even if GetPrizeTask or SendInviteTask showed it.
            loadingView.setVisibility(View.GONE);
            if (result == null) return;

            String msg = MemberFbInviteContentFragment.this.getResources().getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_user_point", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()));
            // The resource text holds the placeholder "userpoint". For example, "You have
            // userpoint points" with a result of 35 becomes "You have 35 points".
            msg = msg.replace("userpoint", String.valueOf(result));
            mPoint.setText( msg );
        }
    }

    /**
     * Handles a tap on a grid cell. The position indexes pl, which backs the current adapter. The
     * PrizeId is captured as final so the dialog's button callback can use it later.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final int pId = pl.get(position).PrizeId;

            String msg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_msg", "string", getActivity().getPackageName()));
            // The confirmation text's "prizename" placeholder is replaced with the tapped prize's
            // name.
            msg = msg.replace("prizename", pl.get(position).PrizeName);

            new AlertDialog.Builder( getActivity() )
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_title", "string", getActivity().getPackageName())))
                    .setMessage(msg)
                    .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Redemption starts only on the positive button. The prize id travels
                            // as a string in params[0].
                            new RedeemPrizeTask().execute(String.valueOf(pId));
                        }
                    })
                    .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
                    .show();
        }
    }

    /**
     * Redeems a prize for the current user. It signs CoFacId, uid, prizeId, gameId, timestamp and
     * CoFacKey in that order and returns the server's code and message, or -9 with the exception
     * text.
     */
    class RedeemPrizeTask extends AsyncTask<String, Void, ReturnClass> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ReturnClass doInBackground(String... params) {
            ReturnClass r = new ReturnClass();

            String _uid = Util.getUserId( mActivity );
            String _timestamp = Util.timestamp();
            String pId = params[0];
            String h = "";
            try {
                h = Util.sha256( Settings.CoFacId + _uid + pId + _gameId + _timestamp + Settings.CoFacKey );
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }

            try {
                String url = Settings.MEMBER_INVITE_REDEEM_PRIZE_URL + "?facId="+Settings.CoFacId+"&userId="+ _uid +"&prizeId="+pId+"&gameId="+ _gameId +"&timestamp="+_timestamp+"&hash="+h;
                String retSrc = Util.getJson( url );
                JSONObject j = new JSONObject(retSrc);

                // Both keys are required. A response without ReturnMsg throws and becomes -9, even
                // if ReturnMsgNo was 1.
                r.ReturnMsgNo = j.getInt("ReturnMsgNo");
                r.ReturnMsg = j.getString("ReturnMsg");
            } catch (Exception e) {
                r.ReturnMsgNo = -9;
                r.ReturnMsg = e.getMessage();
            }

            return r;
        }

        @Override
        protected void onPostExecute(final ReturnClass result) {
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);

            // Code -6 offers email verification. Any other code except 1 shows ReturnMsg, which is
            // the exception text for -9. Code 1 treats ReturnMsg as the prize code.
            if ( result.ReturnMsgNo == -6 ) {
                String msg = result.ReturnMsg;
                new AlertDialog.Builder(getActivity())
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                        .setMessage(msg)
                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_verify_email", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //get info of user
                                String _uid = Util.getUserId(getActivity());
                                String _aid = Util.getAccountId(getActivity());
                                String _otp = Util.getOtp(getActivity());
                                String _timestamp = Util.timestamp();
                                String h = "";
                                try {
                                    // This hash uses the resource _facId and _facKey and joins
                                    // facId, gameId, otp, aid, uid, timestamp and key in that
                                    // order. The same values except the key go into the link's
                                    // query.
                                    h = Util.sha256(_facId + _gameId + _otp + _aid + _uid + _timestamp + _facKey);
                                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                                }

                                // The page opens in WebViewActivity with a close button. The
                                // signed login query also carries a path in its u parameter.
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK starts the web view in a new task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("showClose", true);
                                intent.putExtra("1758sdk_url", "https://sdk.portal.example/Account/LoginWithOtp?" +
                                        "facId=" + _facId +
                                        "&gameId=" + _gameId +
                                        "&uid=" + _uid +
                                        "&otp=" + _otp +
                                        "&aid=" + _aid +
                                        "&t=" + _timestamp +
                                        "&h=" + h +
                                        "&u=" + "/Support/MyForm/ConfirMail");
                                startActivity(intent);
                            }
                        }).setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
                        .show();
            }else {
                if (result.ReturnMsgNo != 1) {
                    String msg = result.ReturnMsg;
                    new AlertDialog.Builder(getActivity())
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                            .setMessage(msg)
                            .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), null)
                            .show();
                } else {
                    String msg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_msg", "string", getActivity().getPackageName()));
                    // The "prizecode" placeholder in the message is replaced with the returned
                    // code. The code is also kept final so the copy button can put it on the
                    // clipboard.
                    msg = msg.replace("prizecode", result.ReturnMsg);

                    final String code = result.ReturnMsg;

                    new AlertDialog.Builder(getActivity())
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
                            .setMessage(msg)
                            .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copy", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip carries the prize code as plain text with an empty
                                    // label.
                                    ClipData clip = ClipData.newPlainText("", code);
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copied", "string", getActivity().getPackageName())), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
                            .show();
                }
            }
        }
    }

    /**
     * Result passed from a task to onPostExecute. ReturnMsgNo 1 means success, -9 means a local
     * exception, and any other value comes from the server. Only GetPrizeTask sets ReturnObject.
     */
    class ReturnClass {
        public int ReturnMsgNo;
        public String ReturnMsg;
        public Object ReturnObject;
    }

    /**
     * Reports a completed invite to the server. The amount is fixed at "1" and fbUserId equals the
     * user id. It returns the raw response text, or an empty string when the request throws.
     */
    class SendInviteTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String _uid = Util.getUserId( mActivity );
            String _timestamp = Util.timestamp();
            String amount = "1";
            String fbUserId = _uid;
            String h = "";
            try {
                // The hash joins _facId, uid, amount, fbUserId, timestamp and _facKey in that
                // order. The query repeats each of these except the key and adds gameId, which is
                // not part of the hash.
                h = Util.sha256(_facId + _uid + amount + fbUserId + _timestamp+ _facKey);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }

            String s = "";
            try {
                String url = Settings.MEMBER_FB_INVITE_URL + "?facId="+_facId+"&userId="+ _uid +"&amount="+amount+"&fbUserId="+fbUserId+"&timestamp="+_timestamp+"&hash="+h+"&gameId="+_gameId;
                s = Util.getJson(url);
            } catch (IOException e) {
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);
            // Points are refreshed whatever the invite result is, and before any dialog is shown.
            new GetUserPointTask().execute();


            // An empty result means getJson threw, or the server sent an empty body. Either way
            // the generic system_error dialog is shown.
            if (result.equals("")) {
                new AlertDialog.Builder(MemberFbInviteContentFragment.this.getActivity())
                        .setTitle(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_msg_title", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                        .setMessage(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("system_error", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                        .setPositiveButton(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_ok", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()), null)
                        .setNegativeButton(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_close", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()), null)
                        .show();
                return;
            }

            try {
                JSONObject j = new JSONObject(result);
                int ReturnMsgNo = j.getInt("ReturnMsgNo");
                String ReturnMsg = j.getString("ReturnMsg");
                // A code other than 1 shows the server's ReturnMsg. Code 1 shows the local success
                // text instead.
                if (ReturnMsgNo != 1) {
                    new AlertDialog.Builder(MemberFbInviteContentFragment.this.getActivity())
                            .setTitle(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_msg_title", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                            .setMessage(ReturnMsg)
                            .setPositiveButton(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_ok", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()), null)
                            .show();
                }else{
                    new AlertDialog.Builder(MemberFbInviteContentFragment.this.getActivity())
                            .setTitle(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_msg_title", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                            .setMessage(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_invite_success", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                            .setPositiveButton(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_ok", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()), null)
                            .show();
                }
            } catch (Exception e) {
                // If the response is not valid JSON or lacks either key, the same generic
                // system_error message is shown.
                new AlertDialog.Builder(MemberFbInviteContentFragment.this.getActivity())
                        .setTitle(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_msg_title", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                        .setMessage(MemberFbInviteContentFragment.this.getString(MemberFbInviteContentFragment.this.getResources().getIdentifier("system_error", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName())))
                        .setPositiveButton(MemberFbInviteContentFragment.this.getResources().getIdentifier("com_torretix_sdk_ok", "string", MemberFbInviteContentFragment.this.getActivity().getPackageName()), null)
                        .show();

            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
