// Stand-in for Google Play services' Person (com.google.android.gms.plus.model.people): the signed-in
// Google user; its id is the name of the device's Google account.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String mId;

	public Person(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
