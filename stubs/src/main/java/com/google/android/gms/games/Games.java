// Stand-in for Google Play services' Games (com.google.android.gms.games): the games Api and scope, and
// the Achievements and Leaderboards services, which record what they are given (see their classes).
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	private Games() {
	}

	/** This stand-in shows no popups; the client only has to be connected with Games.API. */
	public static void setViewForPopups(GoogleApiClient client, View viewForPopups) {
		requireConnected(client);
	}

	/** Every Games call needs a client connected with Games.API, as with the real service. */
	public static void requireConnected(GoogleApiClient client) {
		if (!client.hasConnectedApi(API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with Games.API");
		}
	}
}
