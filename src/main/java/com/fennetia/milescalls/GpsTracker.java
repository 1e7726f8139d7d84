package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** Location tracker using the LocationManager */
@SuppressLint("MissingPermission")
class GpsTracker extends LocationTracker implements LocationListener
{
	private LocationManager locationManager;
	
	GpsTracker(Context context, boolean saveLocations, boolean detectTurns)
	{  super(context, saveLocations, detectTurns); }
	
	/** Starts the location tracking process */
	private void requestUpdates(long interval) {
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// The Criteria class helps the location manager to choose a provider
		// when you use the getBestProvider method.
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE); // enables GPS feed
		// gets the best available provider according to criteria
		String bestProvider = locationManager.getBestProvider(c, true); // (true - enabled)
		// With no enabled provider that meets the criteria, GPS is requested anyway.
		if (bestProvider == null) {
			bestProvider = LocationManager.GPS_PROVIDER; // assume GPS
		}
		// A minimum distance of 0 means updates are time-based only; distance filtering happens in
		// the base class.
		locationManager.requestLocationUpdates(bestProvider, interval, 0, this);
		provider = bestProvider;
	}
	
	/** Register with the Location Manager to receive location updates */
	@Override
	void startUpdates() {
        // Starts at half the interval; restartUpdates() later subscribes again with the full
        // interval.
        requestUpdates(interval / 2);
	}
    
    @Override
	void stopUpdates() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
    
    @Override
	void restartUpdates() {
    	// Does nothing if updates were never started.
    	if (locationManager != null) {
    		locationManager.removeUpdates(this);
    		// resubscribe with the full interval
    		requestUpdates(this.interval);
    	}
	}
    
    /** implemented by the LocationListener interface */
	@Override
	public void onProviderDisabled(String provider) {
		super.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	/** called when the status of the GPS provider changes */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status change re-checks both providers and reports only when both are off.
		if (LocationTracker.isGpsDisabled(context))
			reportError(context.getString(R.string.gpsNotEnabled));
	}
}
