// Stand-in for Google Play services' Achievements (com.google.android.gms.games.achievement): unlocking
// records the achievement id (readable with getUnlockedIds) and answers status code 0.
package com.google.android.gms.games.achievement;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Achievements {

	public static final class UpdateAchievementResult implements Result {
		private final Status mStatus;

		UpdateAchievementResult(Status status) {
			mStatus = status;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}
	}

	private final Set<String> mUnlocked = new LinkedHashSet<String>();

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		Games.requireConnected(client);
		synchronized (mUnlocked) {
			mUnlocked.add(id);
		}
		Log.d("Games", "achievement unlocked: " + id + " for " + client.getAccountName());
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(0, "STATUS_OK")));
	}

	/** Test hook: the achievement ids unlocked so far, in unlock order. */
	public List<String> getUnlockedIds() {
		synchronized (mUnlocked) {
			return new ArrayList<String>(mUnlocked);
		}
	}

	/** Test hook: forgets every unlock. */
	public void clearUnlocked() {
		synchronized (mUnlocked) {
			mUnlocked.clear();
		}
	}
}
