package com.valtano.webview;

import android.content.Context;

public class MyResource {

	/**
	 * The id of the resource called name, of the given type, in the context's package (0 if none).
	 */
	public static int getResourceId(Context ctx, String name, String type) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
