package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * Shared helpers of the SDK: time stamps, hashes, HTTP GET, the stored login record and analytics.
 */
public class Util {

	//SharedPreferences 檔名
	private static final String PREFS_NAME = "com_torretix_sdk";

	private static RequestQueue sRequestQueue;

	/**
	 * The one Volley queue of the app, on the application context: a queue's dispatcher threads run
	 * until it is stopped, so the image adapters share this one rather than each starting its own.
	 */
	public static synchronized RequestQueue requestQueue(Context ctx)
	{
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
		}
		return sRequestQueue;
	}

	/**
	 * Unix time in seconds, as decimal text.
	 */
	public static String timestamp()
	{
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * The device's own address: the first non-loopback IPv4 address when useIPv4 is true, otherwise
	 * the first IPv6 address (without its zone). "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4)
	{
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (addr.isLoopbackAddress()) {
						continue;
					}
					String sAddr = addr.getHostAddress();
					boolean isIPv4 = addr instanceof Inet4Address;
					if (useIPv4) {
						if (isIPv4) {
							return sAddr;
						}
					} else if (!isIPv4) {
						int delim = sAddr.indexOf('%');
						return delim < 0 ? sAddr : sAddr.substring(0, delim);
					}
				}
			}
		} catch (Exception e) {
			//沒有網路介面
		}
		return "";
	}

	/**
	 * HTTP GET of the full URL. Returns the response body as UTF-8 text, never null.
	 */
	public static String getJson(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			InputStream in = conn.getInputStream();
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			reader.close();
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * SHA-256 of the UTF-8 bytes, as lower-case hex.
	 */
	public static String sha256(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return digest("SHA-256", s);
	}

	/**
	 * MD5 of the UTF-8 bytes, as lower-case hex.
	 */
	public static String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return digest("MD5", s);
	}

	private static String digest(String algorithm, String s) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] hash = md.digest(s.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	/**
	 * True when the package is installed. Any exception counts as not installed.
	 */
	public static boolean getInstalledApp(Context ctx, String packageName)
	{
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean isGoogleLogin(Context ctx)
	{
		return "1".equals(getPString(ctx, "isGoogleLogin"));
	}

	public static boolean isFacebookLogin(Context ctx)
	{
		return "1".equals(getPString(ctx, "isFacebookLogin"));
	}

	/**
	 * True when a login record is stored.
	 */
	public static boolean isLoggedin(Context ctx)
	{
		return !"".equals(getPString(ctx, "user_info"));
	}

	public static boolean hasKitKat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static void setPString(Context ctx, String key, String value)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * The stored value, or the literal "" when the key is absent or empty (callers compare with ==).
	 */
	public static String getPString(Context ctx, String key)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String value = prefs.getString(key, "");
		if (value == null || value.length() == 0) {
			return "";
		}
		return value;
	}

	//user_info = otp,aid,uid,hash
	public static String getUserId(Context ctx)
	{
		return getUserInfo(ctx, 2);
	}

	public static String getAccountId(Context ctx)
	{
		return getUserInfo(ctx, 1);
	}

	public static String getOtp(Context ctx)
	{
		return getUserInfo(ctx, 0);
	}

	private static String getUserInfo(Context ctx, int index)
	{
		String[] info = getPString(ctx, "user_info").split(",");
		if (info.length > index) {
			return info[index];
		}
		return "";
	}

	/**
	 * Reports the screen view of the activity.
	 */
	public static void screenTracker(Activity activity)
	{
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	/**
	 * Purchase event tracking.
	 */
	public static void purchaseTracker(Activity activity, String store, String transactionId, int price, String sku, String name)
	{
		GoogleAnalytics.getInstance(activity).reportPurchase(store, transactionId, price, sku, name);
	}
}
