/*
 * Runs GPSTracker as a Robolectric service with GPS enabled and an English voice. It feeds in
 * locations laid out in metres through the shadow LocationManager, then checks the points kept,
 * the distance, the broadcast messages, the saved trip and what was spoken.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** LocationTracker's rules, with the engine GPSTracker builds from the settings and fixes from LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private Application app;
    private AppPreferences prefs;
    private GPSTracker service;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        // Kilometres and no corner method, unless a test says otherwise.
        prefs.setMeasureUnit(1);
        prefs.setCornerMethodEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    private void startTracking() {
        // Sends a start command with startId 1. The speech engine's start is reported by hand so
        // announcements can be spoken.
        service = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1).get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Delivers a fix the given metres north and east of the start, seconds after it. */
    private static void fix(double north, double east, int seconds, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m per degree of latitude follows from a 6,371 km earth radius. East is scaled by
        // cos 48° because longitude degrees shrink with latitude; for example, 120 m north adds
        // about 0.00108°.
        loc.setLatitude(48.0 + north / 111195.0);
        loc.setLongitude(11.0 + east / (111195.0 * Math.cos(Math.toRadians(48.0))));
        loc.setAccuracy(accuracy);
        loc.setTime(1_700_000_000_000L + seconds * 1000L);
        // Elapsed time moves with the location time, from a base of 1000 s.
        loc.setElapsedRealtimeNanos((1000L + seconds) * 1_000_000_000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        // Runs the queued location callbacks before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastMessage() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("gpsMsg");
    }

    private List<Location> points() {
        return service.getTrack().getAllPoints();
    }

    @Test
    public void badAccuracyAndJumpsAreRejected() {
        startTracking();
        fix(0, 0, 0, 10);
        fix(120, 0, 48, 150);
        assertEquals(app.getString(R.string.gpsInaccurate), lastMessage());
        // The location with 150 m accuracy is rejected with the inaccurate message, and the first
        // location is not a point yet.
        assertEquals(0, points().size());
        fix(120, 0, 60, 10);
        // 120 m in 60 s after the first location is accepted, and both become points.
        assertEquals(2, points().size());
        fix(1120, 0, 108, 10); // 1000 m in 48 s is beyond walking speed
        assertEquals(app.getString(R.string.gpsInaccurate), lastMessage());
        assertEquals(2, points().size());
        // Only the first 120 m count: 0.12 km.
        assertEquals(0.12, service.getDistance(), 0.001);
    }

    @Test
    public void stationarySearchStartsFromTheFirstFixThatFits() {
        startTracking();
        fix(0, 0, 0, 10);    // an outlier
        fix(1000, 0, 10, 10); // too far from the outlier, kept as a candidate
        fix(1100, 0, 58, 10); // fits the second one only
        // The outlier is dropped, so the track starts at the 1000 m location and measures 100 m,
        // or 0.1 km.
        assertEquals(2, points().size());
        assertEquals(48.0 + 1000 / 111195.0, points().get(0).getLatitude(), 1e-9);
        assertEquals(0.1, service.getDistance(), 0.001);
    }

    @Test
    public void cornerIsRecordedAndMeasuredAlongBothLegs() {
        prefs.setCornerMethodEnabled(true);
        startTracking();
        fix(0, 0, 0, 10);
        fix(120, 0, 48, 10);
        fix(240, 0, 96, 10);
        fix(300, 0, 120, 10); // 60 m on: too short to record alone
        fix(300, 90, 156, 10); // 90 m east: the fix before is the corner
        // All five locations are kept, and the fourth, at 300 m north, is the corner. The distance
        // is 300 + 90 = 390 m.
        assertEquals(5, points().size());
        assertEquals(48.0 + 300 / 111195.0, points().get(3).getLatitude(), 1e-9);
        assertEquals(0.39, service.getDistance(), 0.001);
    }

    @Test
    public void everyIntervalIsSavedInMetresAndAnnounced() {
        prefs.setMeasureUnit(2);
        prefs.setNotifyInterval(0.5f);
        startTracking();
        for (int i = 0; i <= 7; i++) fix(i * 120, 0, i * 48, 10);
        Trip trip = new TripSaver(app).getTrack(prefs.getRunningTrackId());
        // Half a mile is about 805 m, so by the 840 m location the running trip has been saved
        // with its distance in metres. The next save, at 1680 m, follows crossing the mile at
        // about 1609 m.
        assertEquals(840, trip.getDistance(), 1);
        for (int i = 8; i <= 14; i++) fix(i * 120, 0, i * 48, 10);
        assertEquals(1680, new TripSaver(app).getTrack(prefs.getRunningTrackId()).getDistance(), 1);
        // A start announcement, then one for each half mile passed.
        assertEquals(Arrays.asList("Next call at 0.5 miles", "0.5 miles", "1 mile"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }
}
