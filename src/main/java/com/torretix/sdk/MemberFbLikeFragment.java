/*
 * Shows a Facebook Like button for a fans page above a grid of prizes, and lets the user redeem a
 * prize by tapping it. Once the view exists, a background task reads the page's like count from
 * the Graph API and reports it to the server, but only for a Facebook login with a current token.
 * A second task always loads the prize list into the grid. A tap asks for confirmation and then
 * runs a redeem task, whose result is an email-verification prompt, an error message, or a code
 * the user can copy. Each server request carries a timestamp and a SHA-256 hash built from its
 * query values and a key.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.VisiblePrizeListItemAdapter;
import com.torretix.sdk.utils.likePrize;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberFbLikeFragment extends Fragment {
	/**
	 * Created in onCreate, before any activity result can arrive, and fed every result that
	 * onActivityResult receives.
	 */
	CallbackManager callbackManager;
	
	private GridView prizeGridView;
	private LinearLayout loadingView;
	
	/**
	 * Read from string resources in onCreateView, then used in the query strings and hashes of the
	 * like-report and prize-list requests and of the verification link.
	 */
	String _facId, _facKey;
	String _gameId;
	
	/**
	 * Set only when a Facebook login has a current token; it is appended to the Graph URL by
	 * FBCheckLikeTask.
	 */
	String _accessToken;
	/**
	 * Stored in onAttach so that onCreateView, the background user-id lookup and the grid adapter
	 * have a context.
	 */
	private Activity mActivity;
	LikeView likeView;
	/**
	 * Replaced by the list GetPrizeTask loads; ListItemClickListener indexes it by grid position,
	 * so it must be the same list the adapter shows.
	 */
	List<likePrize> prizeList = new ArrayList<likePrize>();

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mActivity = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // onCreate runs before onCreateView, so the SDK is initialized before the layout holding
	    // the LikeView is inflated.
	    FacebookSdk.sdkInitialize(getActivity());
	    callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layouts, ids and strings are looked up by name at run time; a name that does not exist
		// resolves to 0 and the lookup or inflate then fails.
		View view = inflater.inflate(getResources().getIdentifier("com_torretix_sdk_fb_like", "layout", getActivity().getPackageName()), container, false);
		likeView = (LikeView) view.findViewById(getResources().getIdentifier("com_torretix_sdk_fb_likeview", "id", getActivity().getPackageName()));
		loadingView = (LinearLayout)view.findViewById(getResources().getIdentifier("com_torretix_sdk_fb_like_loading", "id", getActivity().getPackageName()));
		prizeGridView = (GridView)view.findViewById(getResources().getIdentifier("com_torretix_sdk_fb_like_prize_list", "id", getActivity().getPackageName()));
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));
		likeView.setLikeViewStyle(LikeView.Style.STANDARD);
		// Hosting the LikeView in this fragment routes its activity results to this fragment's
		// onActivityResult instead of the activity's.
		likeView.setFragment(this);
	    likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
	    likeView.setObjectIdAndType(
    		getString(getResources().getIdentifier("facebook_fans_page", "string", mActivity.getPackageName())),
    		LikeView.ObjectType.OPEN_GRAPH);
		likeView.setForegroundColor(Color.YELLOW);
	    // Hidden at first; each task shows it in onPreExecute and hides it again in onPostExecute.
	    loadingView.setVisibility(View.GONE);
	    return view;
	  }
	  
	  @Override
	  public void onViewCreated(View view, Bundle savedInstanceState) {
	      super.onViewCreated(view, savedInstanceState);
     	
	      // The like report needs both the login flag and a non-null current token; the prize list
	      // is fetched either way.
	      Boolean isFacebookLogin = Util.isFacebookLogin(getActivity());
	      if(isFacebookLogin)
	      {
	    	  AccessToken accessToken = AccessToken.getCurrentAccessToken();

			  if(accessToken != null)
			  {
				  _accessToken = accessToken.getToken();
				  
				  new FBCheckLikeTask().execute();
			  }
		  
	      }
	      new GetPrizeTask().execute();
	  }
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	  }
	  
	  
	  /**
	   * Reports the fans page's like count to the server and ignores the reply. With facId A,
	   * gameId G, 12 likes, timestamp T and key K, the hash is the SHA-256 of the text AG12TK.
	   */
	  class FBCheckLikeTask extends AsyncTask<Void, Void, Void> {
			@Override
		    protected void onPreExecute() {
	            loadingView.setVisibility(View.VISIBLE);
		    }
			
			@Override
		    protected Void doInBackground(Void... params) {
				
				int likes = 0;
				try
      		  	{
			        String url = Settings.MEMBER_FB_FANS_PAGE_GRAPH_URL + _accessToken;
			        String retSrc = Util.getJson(url);
					
					// A response without the key leaves likes at 0, and 0 is still reported.
					if(retSrc.contains("likes")){
						likes = new JSONObject(retSrc).getInt("likes");
					}

				}catch(Exception e){
					// If the Graph request or its parsing fails, nothing is reported to the
					// server.
					return null;
				} 

				String _timestamp = Util.timestamp();
				String hash = "";
				try {
					hash = Util.sha256(_facId + _gameId + likes + _timestamp + _facKey);
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
				}
				try
      		  	{
					String url = Settings.MEMBER_FB_CHECK_LIKES_URL + "?facId=" + _facId +
							"&gameId=" + _gameId +
							"&likes=" + likes +
							"&timestamp=" + _timestamp +
							"&hash=" + hash;
				
      		  		Util.getJson(url);
				} catch (Exception e) {
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the early-return path as well, so the overlay is hidden however the task
				// ends.
				loadingView.setVisibility(View.GONE);
			}
		}


		/**
		 * Loads the prizes and hands them to the UI thread in a ReturnClass.
		 */
		class GetPrizeTask extends AsyncTask<Void, Void, ReturnClass> {
			@Override
		    protected void onPreExecute() {
	            loadingView.setVisibility(View.VISIBLE);
		    }
			
			@Override
		    protected ReturnClass doInBackground(Void... params) {
				ReturnClass result = new ReturnClass();
				
				String _timestamp = Util.timestamp();
				String hash = "";
				try {
					hash = Util.sha256(_facId + _gameId + _timestamp + _facKey);
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
				}
				
				try {
						String _url = Settings.MEMBER_INVITE_LIST_URL +
								"?facId=" + _facId +
								"&gameId=" + _gameId +
								"&timestamp=" + _timestamp +
								"&hash=" + hash +
								"&fb=2";
						String sourceString = Util.getJson(_url);

						JSONObject json = new JSONObject(sourceString);
						// The value 1 means the reply holds InviteList; any other value is passed
						// on with the server's ReturnMsg.
						int ReturnMsgNo = json.getInt("ReturnMsgNo");

						if(ReturnMsgNo == 1)
						{
							// getString turns the value into JSON text, so InviteList parses
							// whether the server sends an array or a string that holds one.
							JSONArray prizes = new JSONArray(json.getString("InviteList"));
							List<likePrize> _mList = new ArrayList<likePrize>();
							for(int i=0; i<prizes.length(); i++)
					        {
								likePrize prize = new likePrize();
								// Every field is required; one missing key throws, and the whole
								// list is dropped with code -9.
								prize.Id = prizes.getJSONObject(i).getInt("Id");
								prize.InviteName = prizes.getJSONObject(i).getString("InviteName");
								prize.InviteDesc = prizes.getJSONObject(i).getString("Desc");
								prize.TypeName = prizes.getJSONObject(i).getString("TypeName");
								prize.PrizeId = prizes.getJSONObject(i).getInt("PrizeId");
								prize.PrizeName = prizes.getJSONObject(i).getString("PrizeName");
								prize.ImgUrl = prizes.getJSONObject(i).getString("ImgUrl");
								prize.InviteAmount = prizes.getJSONObject(i).getInt("InviteAmount");
								prize.RestrictAmount = prizes.getJSONObject(i).getInt("RestrictAmount");
								prize.LeftDay = prizes.getJSONObject(i).getInt("LeftDay");
								prize.status = prizes.getJSONObject(i).getBoolean("status");

				                _mList.add(prize);
							}

							result.ReturnMsgNo = 1;
							result.ReturnObject = _mList;
						}
						else
						{
							result.ReturnMsgNo = ReturnMsgNo;
							result.ReturnMsg = json.getString("ReturnMsg");
						}
				 }
				 catch(Exception e)
				 {
					 // -9 marks a local failure, such as network or parse errors, and carries the
					 // exception message.
					 result.ReturnMsgNo = -9;
					 result.ReturnMsg = e.getMessage();
				 }
				return result;
			}
			
			@Override
			protected void onPostExecute(ReturnClass result) {
				// The fragment may be detached by the time the request ends; without this check,
				// getActivity() and the resource calls below would fail.
				if (getActivity() == null) return;
				loadingView.setVisibility(View.GONE);
				// Any result other than 1 leaves the grid unchanged and shows no message.
				if(result.ReturnMsgNo == 1)
				{
					// The cast holds because ReturnObject is set to a List<likePrize> only
					// together with ReturnMsgNo 1.
					prizeList = (List<likePrize>) result.ReturnObject;
					VisiblePrizeListItemAdapter adapter = new VisiblePrizeListItemAdapter(mActivity, getActivity(), prizeList);
					prizeGridView.setAdapter(adapter);
					prizeGridView.setOnItemClickListener(new ListItemClickListener());
	        	}
			}

		}
		class ListItemClickListener implements AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the dialog's click handler can pass it to RedeemPrizeTask
				// once the user confirms.
				final int pId = prizeList.get(position).PrizeId;
				String msg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_msg", "string", getActivity().getPackageName()));
				// The resource text holds the word prizename as a placeholder for the tapped
				// prize's name.
				msg = msg.replace("prizename", prizeList.get(position).PrizeName);
				
				new AlertDialog.Builder(getActivity())
			    .setIconAttribute(android.R.attr.alertDialogIcon)
			    .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_title", "string", getActivity().getPackageName())))
			    .setMessage(msg)
			    .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
					// The redeem request runs only on the positive button; the close button just
					// dismisses the dialog.
					new RedeemPrizeTask().execute(String.valueOf(pId));
			    }
			     })
			    .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
			    .show();
			}
		}
		/**
		 * Takes the prize id as its only parameter and returns the server's status code and
		 * message.
		 */
		class RedeemPrizeTask extends AsyncTask<String, Void, ReturnClass> {
			@Override
		    protected void onPreExecute() {
	            loadingView.setVisibility(View.VISIBLE);
		    }
			
			@Override
		    protected ReturnClass doInBackground(String... params) {
				ReturnClass result = new ReturnClass();
				String _uid = Util.getUserId(mActivity);
				String _timestamp = Util.timestamp();
				String pId = params[0];
				String hash = "";
				try {
					// Signed with Settings.CoFacId and CoFacKey instead of the fragment's own fac
					// id and key, together with the user id and the prize id.
					hash = Util.sha256(Settings.CoFacId + _uid + pId + _gameId + _timestamp + Settings.CoFacKey);
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
				}
				
				try {
						String _url = Settings.MEMBER_INVITE_REDEEM_PRIZE_URL +
								"?facId=" + Settings.CoFacId +
								"&userId=" + _uid +
								"&prizeId=" + pId +
								"&gameId=" + _gameId +
								"&timestamp=" + _timestamp +
								"&hash=" + hash;
						String sourceString = Util.getJson(_url);

						JSONObject json = new JSONObject(sourceString);
						
						// Both keys are required; if ReturnMsg is missing, the exception replaces
						// the code already set here with -9.
						result.ReturnMsgNo = json.getInt("ReturnMsgNo");
							
						result.ReturnMsg = json.getString("ReturnMsg");

				 }
				 catch(Exception e)
				 {
					 result.ReturnMsgNo = -9;
					 result.ReturnMsg = e.getMessage();
				 }
				return result;
			}
			
			@Override
			protected void onPostExecute(ReturnClass result) {
				if (getActivity() == null) return;
				loadingView.setVisibility(View.GONE);
				// The code -6 gets its own dialog, whose positive button opens email verification
				// in a web view; every other failure just shows the message.
				if(result.ReturnMsgNo == -6)
				{
					String msg = result.ReturnMsg;

					new AlertDialog.Builder(getActivity())
				    .setIconAttribute(android.R.attr.alertDialogIcon)
				    .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
				    .setMessage(msg)
				    .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_verify_email", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
						// Builds a signed link from the user id, account id, OTP and timestamp,
						// hashed in the same order as they are listed in the hash input.
						String _uid = Util.getUserId(getActivity());
						String _aid = Util.getAccountId(getActivity());
						String _otp = Util.getOtp(getActivity());
						String _timestamp = Util.timestamp();
						String hash = "";

						try {
							hash = Util.sha256(_facId + _gameId + _otp + _aid + _uid + _timestamp + _facKey);
						} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
						}
						Intent intent = new Intent(getActivity(), WebViewActivity.class);

						// Starts the web view in a new task, with a close button turned on through
						// the showClose extra.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("showClose", true);
						intent.putExtra("1758sdk_url", "https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId + "&gameId=" + _gameId + "&uid=" + _uid + "&otp=" + _otp + "&aid=" + _aid + "&t=" + _timestamp + "&h=" + hash + "&u=/Support/MyForm/ConfirMail");
						startActivity(intent);
				    }
				     })
				    .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_close", "string", getActivity().getPackageName())), null)
				    .show();
	        	}
				else if(result.ReturnMsgNo != 1)
				{
					String msg = result.ReturnMsg;

					new AlertDialog.Builder(getActivity())
				    .setIconAttribute(android.R.attr.alertDialogIcon)
				    .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
				    .setMessage(msg)
				    .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getActivity().getPackageName())), null)
				    .show();
	        	}
				else
				{
					String msg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_msg", "string", getActivity().getPackageName()));
					// On success ReturnMsg holds the prize code, which replaces the prizecode
					// placeholder in the resource text.
					msg = msg.replace("prizecode", result.ReturnMsg);
					
					final String code = result.ReturnMsg;

					new AlertDialog.Builder(getActivity())
				    .setIconAttribute(android.R.attr.alertDialogIcon)
				    .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", getActivity().getPackageName())))
				    .setMessage(msg)
				    .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copy", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
						// Copies the bare code, with an empty label, so the user can paste it
						// elsewhere; a toast confirms the copy.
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
		
		

		  /**
		   * Carries a status code, a message and an optional payload from a background task to
		   * onPostExecute: 1 for success, -9 for a local failure, and otherwise whatever code the
		   * server sent.
		   */
		  class ReturnClass
		  {
			  public int ReturnMsgNo;
			  public String ReturnMsg;
			  public Object ReturnObject;
		  }
}
