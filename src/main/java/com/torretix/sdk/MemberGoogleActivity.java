/*
 * Shows a dialog-styled screen where the user picks a Google Play product for a game, then hands
 * off to GoogleBillingActivity. onCreate reads the game and fac settings from string resources,
 * sizes the window, wires the next button and starts two independent background tasks.
 * GetFacInfoTask fills a name and an announcement from a comma-separated text file, and GetPrdTask
 * parses a JSON product list into _pList and the spinner. The next button acts only once _pList is
 * loaded. Leaving the foreground sets a canceled result and finishes the screen, so both tasks
 * check isFinishing before touching views.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torretix.sdk.utils.GoogleProductsListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.gProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MemberGoogleActivity extends Activity {

    Activity mActivity;
    Context mContext;
    TextView mFacName;
    TextView mFacAnn;
    Spinner mPrds;

    String _facExtra;
    String _facId;
    String _gameId;
    String _facKey;
    List<gProduct> _pList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mContext = this;
        _gameId = getString(getResources().getIdentifier("E758_game_id","string", getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id","string", getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key","string", getPackageName()));
        // The launching intent must carry extras, because getExtras() is dereferenced directly;
        // facExtra itself defaults to an empty string.
        _facExtra = getIntent().getExtras().getString("facExtra","");

        // Window features must be requested before the setContentView call below.
        mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Dims whatever is behind at half strength and wraps the window to its content, so the
        // screen looks like a dialog.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        params.dimAmount=0.5f;
        mActivity.getWindow().setAttributes(params);

        setContentView(getResources().getIdentifier("com_torretix_sdk_activity_google","layout", getPackageName()));
        // Touches outside the window do not close it; the screen ends through the next button or
        // through onPause.
        this.setFinishOnTouchOutside(false);

        mFacName = (TextView)findViewById(getResources().getIdentifier("member_google_facName","id", getPackageName()));
        mFacAnn = (TextView)findViewById(getResources().getIdentifier("member_google_fac_ann","id", getPackageName()));
        mPrds = (Spinner)findViewById(getResources().getIdentifier("member_google_prdspinner","id", getPackageName()));

        Button bNext = (Button)findViewById(getResources().getIdentifier("member_google_next","id", getPackageName()));
        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mPrds.getSelectedItemPosition();
                // products not loaded or nothing selected
                if (_pList == null || position < 0 || position >= _pList.size()) {
                    return;
                }
                // Spinner positions match _pList indexes, because the adapter is built from that
                // same list.
                String prdId = _pList.get(position).GoogleProductId;

                Intent purchaseIntent = new Intent(mContext, GoogleBillingActivity.class);

                // Results set by GoogleBillingActivity go to whoever started this activity, which
                // finishes right after launching it.
                purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                final Bundle bundle = new Bundle();
                bundle.putString("gPrdId", prdId);

                purchaseIntent.putExtras(bundle);
                startActivity(purchaseIntent);

                mActivity.finish();

            }
        });

        new GetFacInfoTask().execute();
        new GetPrdTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // This runs on every pause, including the one caused by the next button starting the
        // billing screen; it records code -81 as a canceled result and finishes, so this screen
        // never stays in the background.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ReturnMsgNo",-81);
        returnIntent.putExtra("ReturnMsg","system error");
        setResult(RESULT_CANCELED, returnIntent);

        mActivity.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class GetFacInfoTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog loading_Dialog;

        @Override
        protected void onPreExecute() {

            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string", getPackageName())),getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string", getPackageName())), true);

        } // end onPreExecute

        @Override
        protected String doInBackground(Void... params) {
            String s="";

            try {

                // The fac info is a plain file named after the game id; for example, game id 12
                // gives the base URL plus 12.txt.
                String url = Settings.FAC_INFO_URL + _gameId+".txt";

                s = Util.getJson(url);

            } catch (IOException e) {

            } catch (Exception e) {

            }

            // Any exception leaves s empty, so onPostExecute receives an empty string.
            return s;
        } // end doInBackground

        @Override
        protected void onPostExecute(String result) {

            if (mActivity.isFinishing()) return; // onPause has already finished this screen
            if (loading_Dialog.isShowing()) {
                loading_Dialog.dismiss(); //loading pop off
            }// end if loadingdialog closing

            // The expected form is name,announcement: "Shop,Sale today" sets both fields, while an
            // empty reply splits into one empty part and blanks the name. Text after a second
            // comma is ignored.
            final String[] info = result.split(",");
            mFacName.setText(info[0]);
            if (info.length > 1) {
                mFacAnn.setText(info[1]);
            }

        } // end onPostExecute
    }

    private class GetPrdTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog loading_Dialog;

        @Override
        protected void onPreExecute() {

            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string", getPackageName())),getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string", getPackageName())), true);

        } // end onPreExecute

        @Override
        protected String doInBackground(Void... params) {
            String s="";

            try {

                // The product list is requested with the game id as the gameid query parameter.
                String url =  Settings.GET_G_PRODUCT_LIST_URL + "?gameid=" + _gameId;

                s = Util.getJson(url);

            } catch (IOException e) {

            } catch (Exception e) {

            }

            return s;
        } // end doInBackground

        @Override
        protected void onPostExecute(String result) {

            if (mActivity.isFinishing()) return; // onPause has already finished this screen
            if (loading_Dialog.isShowing()) {
                loading_Dialog.dismiss(); //loading pop off
            }// end if loadingdialog closing

            // An empty reply means the request failed or returned nothing, so _pList stays null
            // and the next button does nothing.
            if(result.equals("")){
                new AlertDialog.Builder(mContext)
                        .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
                        .setCancelable(true)
                        .setTitle("Error")
                        .show();
            }else {

                try {
                    // _pList is assigned before parsing. If a later element lacks one of the five
                    // fields, a JSONException leaves the products read so far in the list, but no
                    // adapter is set, so the spinner stays empty and nothing is selected.
                    _pList = new ArrayList<gProduct>();
                    JSONArray prds = new JSONArray(result);
                    for (int i = 0; i < prds.length(); i++) {
                        gProduct product = new gProduct();
                        product.Price = prds.getJSONObject(i).getInt("Price");
                        product.PointOriginal = prds.getJSONObject(i).getInt("PointOriginal");
                        product.PointBonus = prds.getJSONObject(i).getInt("PointBonus");
                        product.ProductDesc = prds.getJSONObject(i).getString("ProductDesc");
                        product.GoogleProductId = prds.getJSONObject(i).getString("GoogleProductId");

                        _pList.add(product);
                    }

                    GoogleProductsListItemAdapter adapter = new GoogleProductsListItemAdapter(mActivity,mContext,_pList);
                    mPrds.setAdapter(adapter);

                } catch (JSONException e) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
                            .setCancelable(true)
                            .setTitle("Error")
                            .show();
                }

            }
        } // end onPostExecute
    }
}
