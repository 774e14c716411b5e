// Stand-in for Unity's UnityPlayerActivity (com.unity3d.player): the activity a Unity game runs in;
// here a plain Activity whose content is an empty view where the engine would draw.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
