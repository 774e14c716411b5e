// Stand-in for Google Play services' Leaderboards (com.google.android.gms.games.leaderboard):
// submitted scores are recorded per leaderboard (readable with getSubmittedScores), and the
// leaderboard screen is an Intent naming the leaderboard.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {
	public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	private final Map<String, List<Long>> mScores = new HashMap<String, List<Long>>();

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Games.requireConnected(client);
		synchronized (mScores) {
			List<Long> scores = mScores.get(leaderboardId);
			if (scores == null) {
				scores = new ArrayList<Long>();
				mScores.put(leaderboardId, scores);
			}
			scores.add(score);
		}
		Log.d("Games", "score " + score + " submitted to " + leaderboardId + " for " + client.getAccountName());
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		Games.requireConnected(client);
		Intent intent = new Intent(ACTION_VIEW_LEADERBOARD);
		intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		return intent;
	}

	/** Test hook: the scores submitted to a leaderboard, in order (empty if none). */
	public List<Long> getSubmittedScores(String leaderboardId) {
		synchronized (mScores) {
			List<Long> scores = mScores.get(leaderboardId);
			return scores == null ? new ArrayList<Long>() : new ArrayList<Long>(scores);
		}
	}

	/** Test hook: forgets every submitted score. */
	public void clearScores() {
		synchronized (mScores) {
			mScores.clear();
		}
	}
}
