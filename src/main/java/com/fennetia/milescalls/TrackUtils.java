/*
 * Static helpers for track code: speed and time gaps between two fixes; typical speeds, update
 * intervals and map icons chosen by the activity type int; and formatted labels for a trip.
 */
package com.fennetia.milescalls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.InputStream;

public class TrackUtils {
	
	/**
	 * Metres per second: Location.distanceTo gives metres and the gap is turned into seconds, so
	 * 100 m over 20000 ms gives 5.0; a null point or a zero gap gives 0.
	 */
	static double speedBetween(Location l1, Location l2) {
		if (l1 == null || l2 == null) return 0;
		long etime = elapsedMillisBetween(l1, l2);
		float dist = l2.distanceTo(l1);
		if (etime == 0) 
			return 0;
		return dist/(etime/1000.0);
	}
	
	static long nanosToMillis(long nanos) {
		// Integer division truncates, so 1999999 ns becomes 1 ms.
		return nanos/1000000;
	}
	
	static long elapsedMillisBetween(Location l1, Location l2) {
		// Uses the monotonic elapsed clock when both points have it, otherwise the gap of wall
		// times (points loaded from the database have no elapsed clock); the order of the two
		// arguments does not matter because of abs.
		long etime = nanosToMillis(l1.getElapsedRealtimeNanos()-l2.getElapsedRealtimeNanos());
		if (l1.getElapsedRealtimeNanos() == 0 || l2.getElapsedRealtimeNanos() == 0)
			etime = l1.getTime() - l2.getTime();
		etime = Math.abs(etime);
		return etime;
	}
	
	static double
	typicalSpeedFor(int activityType) {
		switch (activityType) {
		case 1:
		case 5:
			return 10.44; // 5: cross country skiing
		case 2:
			return 3.33; // hiking
		case 4:
			return 44.44; // skiing
		case 3:
		default:
			return 21.83; // bicycling or default
		}
	}
	
	public static class TrackLabels {
		private final String distance;
		private final String duration;
		private final String pace;
		
		TrackLabels(String distance, String duration, String pace) {
			this.distance = distance;
			this.duration = duration;
			this.pace = pace;
		}

		public String
		getPace() {
			return pace;
		}
		
		public String
		getDistance() {
			return distance;
		}
		
		public String
		getDuration() {
			return duration;
		}
	}
	
	public static Bitmap
	decodeTrackIcon(Track t, Context ctx, boolean big) {
		int resId = big ? R.raw.mc_for_maps_icon_big :
			R.raw.mc_for_maps_icon;
		// Types 2 to 5 pick their own icon; any other type keeps the generic one.
		if (t.trackType == 3) {
			resId = big ? R.raw.mc_for_maps_bicycle_big :
				R.raw.mc_for_maps_bicycle;
		} else if (t.trackType == 2) {
			resId = big ? R.raw.mc_for_maps_hiking_big :
				R.raw.mc_for_maps_hiking;
		} else if (t.trackType == 4) {
			resId = big ? R.raw.mc_for_maps_skiing_big :
				R.raw.mc_for_maps_skiing;
		} else if (t.trackType == 5) {
			resId = big ? R.raw.mc_for_maps_cross_country_skiing_big :
				R.raw.mc_for_maps_cross_country_skiing;
		}
        Resources res = ctx.getResources();
        InputStream is = res.openRawResource(resId);
        return BitmapFactory.decodeStream(is);
	}

	/**
	 * Starts from 18000 ms; types 1 and 5 use 9000, 4 uses 6000 and 3 uses 9000. Slow mode
	 * multiplies by 2/3 and truncates, so 9000 becomes 6000 and 18000 becomes 12000.
	 */
	public static long updateIntervalMillis(int trackType, boolean slowModeOn) {
		long interv = 3000*6;
		switch (trackType) {
		case 1:
		case 5:
			interv = 3000*3; // 5: cross country skiing
			break;
		case 4:
			interv = 3000*2;
			break;
		case 3:
			interv = 3000*3;
			break;
		}
		if (slowModeOn)
			interv = (long)(interv*(2.0/3.0));
		return interv;
	}

	public static TrackLabels createLabels(Trip t, Context ctx) {
		// Distance is converted to the preferred measure unit and shown with one decimal; pace
		// uses elapsed time, distance and unit, and duration uses elapsed time alone.
		int mu = AppPreferences.getInstance(ctx).getMeasureUnit();
		String dist = Utils.formatDistanceDecimals(UnitConverter.convertDistance(t.getDistance(), mu), mu, ctx, 1);
		String pace = Utils.averagePaceText(t.getElapsedTime(), t.getDistance(), mu, ctx);
		String duration = Utils.formatHoursMinutes(t.getElapsedTime());
		return new TrackLabels(dist, duration, pace);
	}

	static boolean
	isSpeedWithin(Location a, Location b, double speedHighBound) {
		if (a == null || b == null) 
			return false;
		double s = TrackUtils.speedBetween(a, b);
		// The lower bound of 0.00001 rejects a zero speed, so two fixes at the same spot or with
		// no time gap never count as within the bound.
		return s > 0.00001 && s <= speedHighBound;
	}
}
