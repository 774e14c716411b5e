// Stand-in for Google Play services' Result (com.google.android.gms.common.api): the answer of a
// PendingResult, carrying its Status.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
