/*
 * Loads the current user's invite history and shows it in a grid. onCreateView resolves the
 * layout, the views and the E758_ string resources by name. onViewCreated then starts GetLogTask,
 * which sends a request signed with a SHA-256 hash, parses the InviteLog array into invitelog
 * items and hands them to LogListItemAdapter. No task is stored, so each view creation starts a
 * new request.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torretix.sdk.utils.LogListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.invitelog;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberInviteLogFragment extends Fragment {
    private LinearLayout loadingView;
    private GridView mlv;

    /**
     * Static, so it holds the host of whichever instance attached most recently. It is overwritten
     * on every onAttach.
     */
    private static Activity mActivity;

    String _gameId;
    String _facId;
    String _facKey;

    List<invitelog> pl = new ArrayList<invitelog>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ids resolve against getActivity()'s package here and against mActivity's package for
        // strings, and both are the host once attached. A name not found yields 0, and inflating
        // id 0 fails.
        View v = inflater.inflate(
                getResources().getIdentifier("com_torretix_sdk_activity_invite_logs", "layout", getActivity().getPackageName()), container, false);

        loadingView = (LinearLayout)v.findViewById(
                getResources().getIdentifier("com_torretix_sdk_log_loading", "id", getActivity().getPackageName()));
        mlv = (GridView) v.findViewById(
                getResources().getIdentifier("com_torretix_sdk_log_list", "id", getActivity().getPackageName()));

        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation. Nothing checks for a load already in progress.
        new GetLogTask().execute();
    }

    class GetLogTask extends AsyncTask<Void, Void, ReturnClass> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ReturnClass doInBackground(Void... params) {
            ReturnClass r = new ReturnClass();
            String _uid = Util.getUserId(getActivity());
            String _timestamp = Util.timestamp();
            String h = "";
            try {
                // The hash covers Settings.CoFacId, the user id, _timestamp and Settings.CoFacKey,
                // and the same timestamp goes into the URL.
                h = Util.sha256(Settings.CoFacId + _uid + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException e) {

            } catch (UnsupportedEncodingException e) {

            }

            try {
                String url = Settings.MEMBER_INVITE_LOG_URL + "?facId=" + Settings.CoFacId +
                    "&userId=" + _uid + "&timestamp=" + _timestamp + "&hash=" + h;

                String retSrc = Util.getJson(url);
                JSONObject j = new JSONObject(retSrc);
                int ReturnMsgNo = j.getInt("ReturnMsgNo");
                // Only code 1 counts as success. Other server codes keep their ReturnMsg, which is
                // never shown.
                if (ReturnMsgNo == 1) {
                    JSONArray logs = new JSONArray(j.getString("InviteLog"));

                    List<invitelog> _mList = new ArrayList<invitelog>();
                    // All five fields are required. One missing key in any entry turns the whole
                    // load into -9 and leaves the grid unchanged.
                    for (int i = 0; i < logs.length(); i++) {
                        invitelog p = new invitelog();
                        p.UserId = logs.getJSONObject(i).getInt("UserId");
                        p.InviteType = logs.getJSONObject(i).getInt("InviteType");
                        p.InvitedUserId = logs.getJSONObject(i).getInt("InvitedUserId");
                        p.InviteAmount = logs.getJSONObject(i).getInt("InviteAmount");
                        p.CreateDate = logs.getJSONObject(i).getString("CreateDate");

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
                // -9 marks any local failure, such as network, parsing or a missing key.
                r.ReturnMsgNo = -9;
                r.ReturnMsg = e.getMessage();
            }
            return r;
        }

        @Override
        protected void onPostExecute(final ReturnClass result) {
            loadingView.setVisibility(View.GONE);
            // On any other code the grid keeps its previous adapter and no message appears.
            if(result.ReturnMsgNo == 1) {
                pl = result.ReturnObject;

                LogListItemAdapter a = new LogListItemAdapter(mActivity, getActivity(), pl);
                mlv.setAdapter(a);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Unlike the content fragment's version, ReturnObject is typed as List of invitelog, so
     * onPostExecute assigns it to pl without a cast.
     */
    class ReturnClass {
        public int ReturnMsgNo;
        public String ReturnMsg;
        public List<invitelog> ReturnObject;
    }
}
