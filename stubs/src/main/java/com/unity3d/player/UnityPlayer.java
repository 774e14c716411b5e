// Stand-in for Unity's UnityPlayer (com.unity3d.player): UnitySendMessage hands a message to the engine
// side; here each message is kept as {gameObject, method, message} (readable with getSentMessages)
// and logged.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	private static final List<String[]> sMessages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		synchronized (sMessages) {
			sMessages.add(new String[] { gameObject, method, message });
		}
		Log.d("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}

	/** Test hook: the messages sent so far, each {gameObject, method, message}, in order. */
	public static List<String[]> getSentMessages() {
		synchronized (sMessages) {
			return new ArrayList<String[]>(sMessages);
		}
	}

	/** Test hook: forgets every sent message. */
	public static void clearSentMessages() {
		synchronized (sMessages) {
			sMessages.clear();
		}
	}
}
