/*
 * Exercises TripSaver against the app's SQLite database: insert and read back, totals and lists
 * over a time range, update, delete, the cap on stored trips, and the upgrade of an old-schema
 * file. Each test starts from reset preferences. Trips come from the trip helper, whose track has
 * two fixes sixty seconds apart. The id that insertTrack returns is what getTimestamp reports on
 * the trip read back. The first Trip constructor argument comes back as the reference time.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class TripSaverTest {
    private Context context;
    private AppPreferences prefs;
    private TripSaver saver;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(context);
        saver = new TripSaver(context);
    }

    /**
     * Mode 3, with a stored elapsed time of 60000 ms that matches the fixes at 10 s and 70 s.
     */
    static Trip trip(long time, float distance) {
        Track track = new Track(false);
        track.appendPoint(TrackGpxTest.fix(48.0, 11.0, 10, 5), null);
        track.appendPoint(TrackGpxTest.fix(48.001, 11.0, 70, 5), track.lastLocation());
        return new Trip(time, 3, track, distance, 60000L);
    }

    @Test
    public void insertedTripReadsBackWithItsTrackAndCountsInTheTotal() throws Exception {
        long first = saver.insertTrack(trip(1000L, 1500.7f), prefs);
        long second = saver.insertTrack(trip(5000L, 2000.6f), prefs);

        Trip read = saver.getTrack(first);
        // The returned id doubles as the trip's timestamp.
        assertEquals(first, read.getTimestamp());
        assertEquals(3, read.getTrackIndex());
        assertEquals(1500.7f, read.getDistance(), 0.001);
        assertEquals(60000L, read.getElapsedTime());
        // The stored track comes back with both of its fixes.
        assertEquals(2, saver.getGpxData(first).getAllPoints().size());

        // A null bound leaves that side of the range open, so all trips count: 1500.7 plus 2000.6
        // gives 3501.3.
        assertEquals(3501.3, saver.getTotalDistance(new Pair<Long, Long>(null, null)), 0.001);
        // From 2000 onward only the trip built at 5000 remains.
        assertEquals(2000.6, saver.getTotalDistance(new Pair<Long, Long>(2000L, null)), 0.001);
        // Up to 2000 only the trip built at 1000 remains.
        LinkedList<Trip> early = saver.getTracks(new Pair<Long, Long>(null, 2000L));
        assertEquals(1, early.size());
        assertEquals(first, early.get(0).getTimestamp());

        saver.deleteTrack(read);
        LinkedList<Trip> left = saver.getTracks(new Pair<Long, Long>(null, null));
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getTimestamp());
    }

    @Test
    public void savedTripKeepsNewDistanceAndTimes() {
        Trip trip = trip(1000L, 100f);
        // The trip takes the returned id as its timestamp before saveTrack, so the later read can
        // find it by that value.
        trip.setTimestamp(saver.insertTrack(trip, prefs));
        trip.setDistance(2500f);
        trip.setElapsedTime(90000L);
        trip.setReferenceTime(9000L);
        saver.saveTrack(trip);

        Trip read = saver.getTrack(trip.getTimestamp());
        assertEquals(2500f, read.getDistance(), 0.001);
        assertEquals(90000L, read.getElapsedTime());
        assertEquals(9000L, read.getReferenceTime());
    }

    @Test
    public void insertingPastTheLimitDropsTheOldestAndReachingItWarns() {
        prefs.setMaxTracks(2);
        saver.insertTrack(trip(1000L, 1f), prefs);
        // One trip against a limit of two raises no warning yet.
        assertTrue(!prefs.isShowMaxTrackWarning());
        saver.insertTrack(trip(2000L, 2f), prefs);
        // Reaching the limit of two sets the warning.
        assertTrue(prefs.isShowMaxTrackWarning());
        // The third insert goes past the limit, so the trip built at 1000 is dropped.
        saver.insertTrack(trip(3000L, 3f), prefs);

        LinkedList<Trip> left = saver.getTracks(new Pair<Long, Long>(null, null));
        assertEquals(2, left.size());
        // The remaining trips are listed newest first.
        assertEquals(3000L, left.get(0).getReferenceTime());
        assertEquals(2000L, left.get(1).getReferenceTime());
    }

    @Test
    public void upgradeFromVersionThreeTakesStartAndDurationFromTheTrack() throws Exception {
        Track gpx = trip(90000L, 111f).getTrack(null);
        // The file is built by hand with the version 3 schema, which has no start-time or duration
        // columns, and it stores the track as a JSON array.
        SQLiteDatabase old = context.openOrCreateDatabase("HappyDB", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE tracks( id INTEGER PRIMARY KEY, description TEXT, timestamp INTEGER, mode INTEGER, distance REAL)");
        old.execSQL("CREATE TABLE gpx_objects( id INTEGER, gpxObject TEXT)");
        old.execSQL("INSERT INTO tracks VALUES (?, ?, ?, ?, ?)", new Object[]{7, "Old ride", 90000L, 3, 111.0});
        old.execSQL("INSERT INTO gpx_objects VALUES (?, ?)", new Object[]{7, gpx.toJsonArray().toString()});
        old.setVersion(3);
        old.close();

        // Reading id 7 through the saver must derive start and duration from the stored track: the
        // first fix's time, and 70 s minus 10 s, which is 60000 ms.
        Trip read = saver.getTrack(7);
        assertEquals(gpx.getAllPoints().get(0).getTime(), read.getStartTime());
        assertEquals(60000L, read.getElapsedTime());
    }
}
