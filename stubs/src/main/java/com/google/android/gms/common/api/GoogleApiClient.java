// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): connecting
// signs in with the device's Google account (AccountManager, type "com.google"). With an account the
// client is connected and onConnected(null) is called; without one onConnectionFailed is called with
// a ConnectionResult that has no resolution. Both answers are posted to the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	static final String TAG = "GoogleApiClient";
	public static final String ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<Scope> mScopes = new ArrayList<Scope>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			mScopes.add(scope);
			return this;
		}

		/** This stand-in shows no popups, so the view is not kept. */
		public Builder setViewForPopups(View viewForPopups) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private final List<Api> mApis;
	private final List<Scope> mScopes;
	private boolean mConnecting;
	private Account mAccount;

	private GoogleApiClient(Builder b) {
		mContext = b.mContext;
		mCallbacks = new ArrayList<ConnectionCallbacks>(b.mCallbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(b.mFailedListeners);
		mApis = new ArrayList<Api>(b.mApis);
		mScopes = new ArrayList<Scope>(b.mScopes);
	}

	public void connect() {
		if (mConnecting || isConnected()) {
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0) {
					mAccount = accounts[0];
					Log.d(TAG, "connected as " + mAccount.name + " for " + mApis + " " + mScopes);
					for (ConnectionCallbacks c : mCallbacks) {
						c.onConnected(null);
					}
				} else {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
					Log.d(TAG, "no Google account on this device: " + result);
					for (OnConnectionFailedListener l : mFailedListeners) {
						l.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	/** True when the client is connected and was built with the given Api. */
	public boolean hasConnectedApi(Api api) {
		return isConnected() && mApis.contains(api);
	}

	/** The name of the Google account this client is connected for, or null when not connected. */
	public String getAccountName() {
		return mAccount == null ? null : mAccount.name;
	}
}
