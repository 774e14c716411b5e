/*
 * Loads the invite rewards the player can redeem and the player's point balance, then redeems a
 * chosen prize. onViewCreated starts GetPrizeTask and GetUserPointTask together. Both show the
 * shared loadingView before they run and hide it when they finish, so whichever task finishes
 * first hides it. GetPrizeTask fills pl and the grid. ListItemClickListener looks up pl by grid
 * position, asks for confirmation and starts RedeemPrizeTask with the prize id, whose result picks
 * an email-verification dialog, an error dialog or a prize-code dialog with a copy button. Each
 * request carries a timestamp and a SHA-256 hash of Settings.CoFacId, the request fields, that
 * timestamp and Settings.CoFacKey. The key itself never goes into a URL.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torretix.sdk.utils.PrizeListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.prize;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberInviteContentFragment extends Fragment {
    /**
     * mContext is the context given to newInstance, or the host activity when the system recreated
     * the fragment without newInstance.
     */
    private Context mContext;
    /**
     * Host activity set in onAttach. The E758_ string ids are looked up in its package, and it is
     * passed to the prize adapter.
     */
    private Activity mActivity;

    /**
     * One loading view shared by all three tasks; each task shows it in onPreExecute and hides it
     * in onPostExecute.
     */
    private LinearLayout loadingView;
    private TextView mPoint;
    private GridView mlv;

    /**
     * Read from string resources in onCreateView. _gameId goes into the prize-list and redeem
     * requests and their hashes, while _facId and _facKey are used only for the email-verification
     * link.
     */
    String _gameId;
    String _facId;
    String _facKey;

    /**
     * Replaced by each successful GetPrizeTask. The click listener indexes it by grid position, so
     * it has to hold the same items the adapter shows.
     */
    List<prize> pl = new ArrayList<prize>();
    /**
     * Non-null only while a prize load is running. It is cleared in GetPrizeTask.onPostExecute and
     * onCancelled.
     */
    private  GetPrizeTask mPrizeTask = null;

    /**
     * Stores the context in the fragment rather than in arguments; a fragment recreated by the
     * system takes its host activity in onAttach instead.
     */
    public static MemberInviteContentFragment newInstance(Context context) {
        MemberInviteContentFragment fragment = new MemberInviteContentFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (mContext == null) mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts and view ids are resolved by name with getIdentifier against mContext's package.
        // A name that is not found yields 0, and inflating or finding id 0 fails.
        View V = inflater.inflate(
            getResources().getIdentifier("com_torretix_sdk_invite_prize", "layout",
                mContext.getPackageName()), container, false);

        loadingView = (LinearLayout) V.findViewById(
            getResources().getIdentifier("com_torretix_sdk_prize_loading", "id",
                mContext.getPackageName()));

        mlv = (GridView) V.findViewById(
            getResources().getIdentifier("com_torretix_sdk_prize_list", "id",
                mContext.getPackageName()));

        mPoint= (TextView) V.findViewById(
            getResources().getIdentifier("com_torretix_sdk_user_point", "id",
                mContext.getPackageName()));

        // Uses mActivity, which onAttach has already set, because the fragment lifecycle runs
        // onAttach before onCreateView.
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));

        return V;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both loads start only when no prize task is stored. mPrizeTask is cleared once a load
        // ends or is cancelled, so a recreated view after a failed load starts both again.
        if (mPrizeTask == null) {
            mPrizeTask = new GetPrizeTask();
            mPrizeTask.execute();
            // The point task is not stored in a field, so it is neither tracked nor cancelled. It
            // runs alongside the prize task and hides loadingView on its own.
            new GetUserPointTask().execute();
        }
    }

    class GetPrizeTask extends AsyncTask<Void, Void, ReturnClass> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ReturnClass doInBackground(Void... params) {
            // r starts with ReturnMsgNo 0 and is filled in on each path below.
            ReturnClass r = new ReturnClass();
            Util.getUserId(mContext);
            String _timestamp = Util.timestamp();
            Util.getIPAddress(true);
            String h = "";
            try {
                // The same _timestamp string goes into both the hash and the URL, so the hash and
                // the URL carry one value.
                h = Util.sha256(Settings.CoFacId + _gameId + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException e) {

            } catch (UnsupportedEncodingException e) {

            }

            try {
                String url = Settings.MEMBER_INVITE_LIST_URL + "?facId=" + Settings.CoFacId +
                        "&gameId=" + _gameId + "&timestamp=" + _timestamp + "&hash=" + h;

                String retSrc = Util.getJson(url);
                JSONObject j = new JSONObject(retSrc);
                // A missing or non-integer ReturnMsgNo throws JSONException, which the catch below
                // turns into -9.
                int ReturnMsgNo = j.getInt("ReturnMsgNo");
                // Only code 1 counts as success. Any other server code is passed through with its
                // ReturnMsg.
                if (ReturnMsgNo == 1) {
                    // InviteList is read with getString and parsed again. Android's org.json
                    // coerces an array value to its text, so the list parses whether the server
                    // sends an array or a string holding one.
                    JSONArray prizes = new JSONArray(j.getString("InviteList"));

                    List<prize> _mList = new ArrayList<prize>();
                    // Every field is read with a throwing getter, so one item missing, for
                    // example, LeftDay makes the whole load end as -9, and no prize is shown.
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
                } else {
                    r.ReturnMsgNo = ReturnMsgNo;
                    r.ReturnMsg = j.getString("ReturnMsg");
                }
            } catch (Exception e) {
                // -9 marks any local failure: network, JSON parsing or a missing key. ReturnMsg is
                // the exception message, which can be null.
                r.ReturnMsgNo = -9;
                r.ReturnMsg = e.getMessage();
            }
            return r;
        }

        @Override
        protected void onPostExecute(final ReturnClass result) {
            // The screen was left while the request ran: there is nothing to show the result in.
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);
            // The task reference is cleared here and in onCancelled, which lets onViewCreated
            // start a new load later, also after a failed one.
            mPrizeTask = null;
            // On any code other than 1, the grid keeps whatever adapter it had and no message is
            // shown.
            if(result.ReturnMsgNo == 1) {
                pl = (List<prize>) result.ReturnObject;

                // The adapter is given the same list object as pl, so a clicked position indexes
                // the item it displays.
                PrizeListItemAdapter a = new PrizeListItemAdapter(mActivity, mContext, pl);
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
     * Fetches the user's point balance. On any failure the balance shown stays as it was.
     */
    class GetUserPointTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String _uid = Util.getUserId(mContext);
            String _timestamp = Util.timestamp();
            String h = "";
            try {
                // The hash here covers the user id instead of the game id: Settings.CoFacId, _uid,
                // _timestamp, Settings.CoFacKey.
                h = Util.sha256(Settings.CoFacId + _uid + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException e) {

            } catch (UnsupportedEncodingException e) {

            }

            Integer userPoint;
            try {
                String url = Settings.MEMBER_INVITE_USER_POINT_URL + "?facId=" + Settings.CoFacId +
                    "&userId=" + _uid + "&timestamp=" + _timestamp + "&hash=" + h;

                String retSrc = Util.getJson(url);
                JSONObject j = new JSONObject(retSrc);
                // Point must be an integer; a missing or non-numeric value lands in the catch and
                // gives null.
                userPoint = j.getInt("Point");
            } catch (Exception e) {
                userPoint = null;
            }

            return userPoint;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            if (getActivity() == null) return;
            loadingView.setVisibility(View.GONE);
            // null means the load failed; loadingView is still hidden first so the spinner does
            // not stay up.
            if (result == null) return;

            // The resource text holds the placeholder "userpoint", replaced with the number. For
            // example, a template "Points: userpoint" with result 120 becomes "Points: 120".
            String msg = getResources().getString(
                getResources().getIdentifier("com_torretix_sdk_user_point", "string", mContext.getPackageName()))
                .replace("userpoint", String.valueOf(result));

            mPoint.setText(msg);
        }
    }

    class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The prize id is copied into a final local before the dialog opens, so confirming
            // redeems the clicked prize even if pl is replaced by a later load in the meantime.
            final int pId = pl.get(position).PrizeId;
            String msg = getResources()
                    .getString(getResources().
                    getIdentifier("com_torretix_sdk_redeem_prize_confirm_msg", "string", mContext.getPackageName()))
                    .replace("prizename", pl.get(position).PrizeName);

            new AlertDialog.Builder(mContext)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getResources()
                            .getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_title", "string", mContext.getPackageName())))
                    .setMessage(msg)
                    .setPositiveButton(getResources()
                                    .getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Redemption starts only from the positive button. The
                                    // negative button has a null listener and only dismisses the
                                    // dialog.
                                    new RedeemPrizeTask().execute(String.valueOf(pId));
                                }
                            }
                    )
                    .setNegativeButton(getResources()
                                    .getString(getResources().
                                    getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName())),
                            null
                    )
                    .show();

        }
    }
    /**
     * Takes the prize id as a string in params[0]. Its ReturnMsg carries the prize code on success
     * and the text to show otherwise.
     */
    class RedeemPrizeTask extends AsyncTask<String, Void, ReturnClass> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ReturnClass doInBackground(String... params) {
            ReturnClass r = new ReturnClass();
            String _uid = Util.getUserId(mContext);
            String _timestamp = Util.timestamp();
            String pId = params[0];
            String h = "";
            try {
                // The hash covers Settings.CoFacId, _uid, pId, _gameId, _timestamp and
                // Settings.CoFacKey in that order, matching the query parameters that follow.
                h = Util.sha256(Settings.CoFacId + _uid + pId + _gameId + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException e) {

            } catch (UnsupportedEncodingException e) {

            }

            try {
                String url = Settings.MEMBER_INVITE_REDEEM_PRIZE_URL + "?facId=" + Settings.CoFacId +
                    "&userId=" + _uid +
                    "&prizeId=" + pId +
                    "&gameId=" + _gameId +
                    "&timestamp=" + _timestamp + "&hash=" + h;

                String retSrc = Util.getJson(url);
                JSONObject j = new JSONObject(retSrc);
                // Both keys are required even on success. If either is missing, the result becomes
                // -9 with the exception message.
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

            // Code -6 gets its own dialog, whose positive button opens an email-confirmation page
            // in WebViewActivity.
            if(result.ReturnMsgNo == -6){
                String msg = result.ReturnMsg;

                new AlertDialog.Builder(mContext)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName()))
                        )
                        .setMessage(msg)
                        .setPositiveButton(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_verify_email", "string", mContext.getPackageName())),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // These values are read when the button is tapped, not
                                        // when the result arrived.
                                        String _uid = Util.getUserId(mContext);
                                        String _aid = Util.getAccountId(mContext);
                                        String _otp = Util.getOtp(mContext);
                                        String _timestamp = Util.timestamp();

                                        String h = "";
                                        try {
                                            // Unlike the task requests, this hash uses _facId and
                                            // _facKey from the E758_ string resources, and it
                                            // covers _gameId, _otp, _aid, _uid and _timestamp
                                            // between them.
                                            h = Util.sha256(_facId + _gameId + _otp + _aid + _uid + _timestamp + _facKey);
                                        } catch (NoSuchAlgorithmException e) {

                                        } catch (UnsupportedEncodingException e) {

                                        }

                                        Intent intent = new Intent(mContext, WebViewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("showClose", true);
                                        intent.putExtra("1758sdk_url",
                                                "https://sdk.example/Account/LoginWithOtp?facId=" + _facId +
                                                        "&gameId=" + _gameId +
                                                        "&uid=" + _uid + "&otp=" + _otp + "&aid=" + _aid +
                                                        "&t=" + _timestamp + "&h=" + h + "&u=/Support/MyForm/ConfirMail");
                                        startActivity(intent);
                                    }
                                }
                        )
                        .setNegativeButton(getResources()
                                        .getString(getResources().
                                        getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName())),
                                null
                        )
                        .show();
            }
            else if(result.ReturnMsgNo != 1) {
                // Any code other than 1 and -6 lands here, including the local -9. ReturnMsg is
                // shown as is, so a null exception message gives a dialog with no text.
                String msg = result.ReturnMsg;

                new AlertDialog.Builder(mContext)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName()))
                        )
                        .setMessage(msg)
                        .setPositiveButton(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())),
                                null)
                        .show();
            }
            else {
                // On success, ReturnMsg is the prize code, and it replaces the placeholder
                // "prizecode" in the resource text.
                String msg = getResources()
                        .getString(getResources()
                                .getIdentifier("com_torretix_sdk_redeem_prize_msg", "string", mContext.getPackageName()))
                        .replace("prizecode", result.ReturnMsg);
                // Kept in a final local so the copy listener can put the bare code on the
                // clipboard.
                final String code = result.ReturnMsg;
                new AlertDialog.Builder(mContext)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName()))
                        )
                        .setMessage(msg)
                        .setPositiveButton(getResources()
                                        .getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copy", "string", mContext.getPackageName())),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("", code);
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(mContext.getApplicationContext(),
                                                getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copied", "string", mContext.getPackageName()))
                                                , Toast.LENGTH_SHORT).show();
                                    }
                                }
                        )
                        .setNegativeButton(getResources().
                                        getString(getResources().getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName())),
                                null)
                        .show();
            }
        }

    }

    /**
     * Result passed from doInBackground to onPostExecute. ReturnMsgNo is 1 on success, -9 on a
     * local failure, or any other code the server sent. ReturnObject is set only by a successful
     * GetPrizeTask, to a List of prize.
     */
    class ReturnClass {
        public int ReturnMsgNo;
        public String ReturnMsg;
        public Object ReturnObject;
    }
}
