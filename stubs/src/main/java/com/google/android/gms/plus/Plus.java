// Stand-in for Google Play services' Plus (com.google.android.gms.plus): the sign-in Api and scope, and
// PeopleApi.getCurrentPerson, whose person is the Google account the client is connected for.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class People {
		private People() {
		}

		/** The signed-in person (its id is the account name), or null when the client is not connected with Plus.API. */
		public Person getCurrentPerson(GoogleApiClient client) {
			if (!client.hasConnectedApi(API)) {
				return null;
			}
			return new Person(client.getAccountName());
		}
	}
}
