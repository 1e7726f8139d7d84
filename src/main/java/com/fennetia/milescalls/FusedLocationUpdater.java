/*
 * Feeds location fixes into LocationTracker. The start, stop and restart hooks give a client,
 * obtained from the context, a request built by createLocationRequest and one cached callback.
 * That callback passes the last location of each result to onLocationChanged. Errors delivered to
 * the attached exception listeners end in reportGenericError.
 */
package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public class FusedLocationUpdater extends LocationTracker {
	private h1.b_2 locationCallback;
	private h1.a_2 fusedClient;
	
	/**
	 * recordOnStart and detectTurns are passed through to LocationTracker unchanged.
	 */
	FusedLocationUpdater(Context context, boolean recordOnStart,
			boolean detectTurns) {
		super(context, recordOnStart, detectTurns);
	}
	
	private h1.b_2 
	getLocationCallback() {
		// Built once and reused, so the object given when updates are requested is the same one
		// later passed for removal.
		if (locationCallback == null) {
			locationCallback = new h1.b_2() {
				@Override
				public void b(LocationResult r) {
					super.b(r);
					onLocationChanged(r.getLastLocation());
				}
			};
		}
		return locationCallback;
	}
	
	public static LocationRequest
	createLocationRequest(long interval) {
		LocationRequest req = LocationRequest.create();
		req.f(LocationRequest.PRIORITY_HIGH_ACCURACY);
		req.e(interval);
		req.d(interval);
		req.setSmallestDisplacement(0);
		return req;
	}
	
	@SuppressLint("MissingPermission")
	private void
	requestLocationUpdates(long interval) {
		fusedClient = h1.d_2.a(context);
		fusedClient.p(createLocationRequest(interval),
			getLocationCallback(), null)
			.e(new n1.d_2() {
				@Override
				public void a(Exception e) {
					reportGenericError();
				}
			});
	}
	
	private n1.g_2<Void>
	removeLocationUpdates() {
		// Null when no request has been made yet, and restartUpdates then does nothing.
		if (fusedClient == null)
			return null;
		return fusedClient.o(locationCallback);
	}
	
	@Override
	public void
	startUpdates() {
		// Starts with half the base interval, while restartUpdates asks again with the full
		// interval.
		requestLocationUpdates(interval/2);
	}
	
	@Override
	void stopUpdates() {
		removeLocationUpdates();
	}
	
	@Override
	void
	restartUpdates() {
		n1.g_2<Void> tsk = removeLocationUpdates();
		// The new request runs only after removal succeeds; a failed removal reports an error and
		// no new request is made.
		if (tsk != null)
			tsk.h(new n1.e_2<Void>() {
				@Override
				public void a(Void res) {
					requestLocationUpdates(interval);
				}
			})
			.e(new n1.d_2() {
				@Override
				public void a(Exception e) {
					reportGenericError();
				}
			});
	}
}
