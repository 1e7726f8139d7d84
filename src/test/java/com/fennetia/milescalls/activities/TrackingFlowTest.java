/*
 * Drives the app's tracking path end to end under Robolectric, from MainView's buttons and its
 * permission and speech-data results to the ShowMileageView screen and the GPSTracker service
 * bound to it. Each test starts from reset preferences with GPS as the only enabled provider. It
 * then feeds synthetic fixes from fix() through the shadow LocationManager and checks what is
 * spoken, vibrated, shown, stored through TripSaver and kept in AppPreferences. openTrackingScreen
 * has to run before any walk, because it maps the service for binding, replays the screen's start
 * intent and completes speech init. storeTrip writes trips with the same fix geometry, so resumed
 * walks continue the same line of points.
 */
package com.fennetia.milescalls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.GPSTracker;
import com.fennetia.milescalls.LocationTracker;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.TestSupport;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.TripSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The tracking path: MainView, ShowMileageView, GPSTracker and its engine, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TrackingFlowTest {
    private Application app;
    private AppPreferences prefs;
    private LocationManager locationManager;
    /**
     * Set by each openTrackingScreen call; tests use it to reach the GPSTracker instance and to
     * destroy it.
     */
    private ServiceController<GPSTracker> service;
    /** Wall time of fix 0: stored walks end shortly before the test runs. */
    private final long start = System.currentTimeMillis() - 3 * 48_000L;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        // The spoken and shown texts asserted below are in kilometres under this unit setting.
        prefs.setMeasureUnit(1);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        setGps(true);
        // Marks English as available in the shadow speech engine, so the speech the app sets up
        // can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    private void setGps(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Network is switched off on every call, so GPS is the only provider the app can find
        // enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        // A package under this name in the shadow package manager makes Play services appear
        // installed; tests that skip this run the LocationManager path.
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        // Runs the queued main-thread work, such as delivering a simulated fix to its listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A walk northwards: fix i lies 120 m and 48 s after fix i - 1, on an elapsed clock 1000 s after boot. */
    private Location fix(int i) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // 120 / 111195.0 degrees of latitude is about 120 m, one degree along a meridian being
        // about 111195 m; with 48 s between fixes that is 2.5 m/s or 9.0 km/h, and fixes 0 to 9
        // span 1080 m in 432 s.
        loc.setLatitude(48.0 + i * 120 / 111195.0);
        loc.setLongitude(11.0);
        loc.setAccuracy(10);
        loc.setTime(start + i * 48_000L);
        // The elapsed clock steps by the same 48 s as wall time (fix 2 is 1096 s after boot), so
        // both clocks agree on every interval.
        loc.setElapsedRealtimeNanos((1000L + i * 48L) * 1_000_000_000L);
        return loc;
    }

    private void walk(int from, int to) {
        for (int i = from; i <= to; i++) {
            // Each fix is delivered and the looper drained before the next one, so the app handles
            // them one at a time in order.
            shadowOf(locationManager).simulateLocation(fix(i));
            idle();
        }
    }

    private MainView startMainView() {
        // Granting the permission and stamping the speech check as just done skip requests 1340
        // and 79, so a mode button goes straight to the tracking screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.setLastTtsCheckTs(System.currentTimeMillis());
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // past the click debounce
        return main;
    }

    /** The activity MainView opened for result 42 (the tracking screen). */
    private static Intent trackingScreenStartedBy(Activity main) {
        // Consumes the next started-for-result entry, so a second call checks a later start.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        assertEquals(ShowMileageView.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** Opens the tracking screen; the service is created as binding creates it, and started as the screen asks. */
    private ActivityController<ShowMileageView> openTrackingScreen(Intent intent) {
        // Created before the screen because the screen binds during setup, and the shadow app must
        // already map GPSTracker to this instance's binder.
        service = Robolectric.buildService(GPSTracker.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GPSTracker.class), service.get().onBind(null));
        ActivityController<ShowMileageView> screen = Robolectric.buildActivity(ShowMileageView.class, intent).setup();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        // Replays the screen's start intent on the same instance with flags 0 and start id 1;
        // without this the service would only be bound.
        service.withIntent(started).startCommand(0, 1);
        // Completes speech initialisation by hand on the newest TextToSpeech, so the utterances
        // that follow are recorded by the shadow.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowTextToSpeech speech() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private Trip lastTrip() {
        // Reads the track that preferences hold as the last one, which a stop updates.
        return new TripSaver(app).getTrack(prefs.getLastTrackId());
    }

    /** Stores a finished walk of the given number of fixes, as a stop would leave it. */
    private long storeTrip(int points, float metres) {
        // Builds one segment of points as [[p0,p1,...]] for the gpx_objects row; Locale.US keeps a
        // dot as the decimal separator.
        StringBuilder json = new StringBuilder("[[");
        for (int i = 0; i < points; i++) {
            Location p = fix(i);
            json.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"latitude\":%.7f,\"longitude\":11,\"timestamp\":%d,\"altitude\":0}", p.getLatitude(), p.getTime()));
        }
        SQLiteDatabase db = new TripSaver(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        // For points = 3 the row ends at fix 2's time and records 96_000 ms of duration, two
        // intervals of 48 s.
        row.put("timestamp", fix(points - 1).getTime());
        row.put("mode", 2);
        row.put("distance", metres);
        row.put("startTimestamp", fix(0).getTime());
        row.put("durationTimestamp", (points - 1) * 48_000L);
        long id = db.insert("tracks", null, row);
        row = new ContentValues();
        // The points row is keyed by the new track id, which links the two tables.
        row.put("id", id);
        row.put("gpxObject", json.append("]]").toString());
        db.insert("gpx_objects", null, row);
        db.close();
        return id;
    }

    // 1. Mode button: permission (1340), speech data check (79), then the tracking screen (42);
    // the next start within 100 days skips the check.
    @Test
    public void modeButtonAsksPermissionChecksSpeechDataThenOpensTrackingScreen() {
        // Built without startMainView, so the permission is missing and no speech check has been
        // stamped yet.
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.startTrackingRunBtn).performClick();
        assertEquals(1340, shadowOf(main).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Replays the answer the system would send for request 1340.
        main.onRequestPermissionsResult(1340, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(79, check.requestCode);
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());

        shadowOf(main).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        trackingScreenStartedBy(main);
        // The run button stores move mode 1 before it opens the screen.
        assertEquals(1, app.getSharedPreferences("KS_Preferences", 0).getInt("CURRENT_MOVE_MODE_PREFERENCE", -1));

        // The check has just passed, so the next press, once the debounce has cleared, opens
        // request 42 with no 79 before it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.startTrackingRunBtn).performClick();
        trackingScreenStartedBy(main);
    }

    // 1. The location checks: without Play services, GPS off gives the dialog; with them, status 6
    // opens the location settings (result 1) and a retry goes on; 8502 gives the dialog.
    @Test
    public void locationChecksLeadToSettingsOrTheGpsDialog() {
        // With GPS off and no Play services, the press shows the not-enabled dialog.
        setGps(false);
        MainView main = startMainView();
        main.findViewById(R.id.startTrackingWalkBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gpsNotEnabledActivate), shadowOf(dialog).getMessage());
        dialog.dismiss();

        // Once Play services are installed, the same press with GPS still off leads to the
        // location settings screen after the looper runs.
        installPlayServices();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.startTrackingWalkBtn).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Clearing the stamp makes the retry after settings run the speech check (79) again.
        prefs.setLastTtsCheckTs(0);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(79, check.requestCode);
        shadowOf(main).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        trackingScreenStartedBy(main);

        // Calls the failure listener directly with another status; the earlier dialog was
        // dismissed, so isShowing shows that this call opened a new one.
        new LocationFailureListener(main, 2, null, true).a(new t0.b_2(8502));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.gpsNotEnabledActivate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // 2. The screen starts and binds the service in the foreground; without Play services its
    // engine listens to LocationManager itself (GpsTracker).
    @Test
    public void trackingScreenStartsTheServiceWithTheLocationManagerEngine() {
        openTrackingScreen(null);
        assertEquals(42, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().get(0) instanceof LocationTracker);
        // Before any fix, the opening announcement names the first kilometre; it is spoken once
        // init succeeded in openTrackingScreen.
        assertEquals("Next call at 1 kilometer", speech().getLastSpokenText());
    }

    // 3. Walking: the trip is stored at the first movement; each kilometre is saved, spoken with
    // split and speed as the options ask, and vibrated; the screen shows the figures and the path.
    @Test
    public void walkingAKilometreIsSavedSpokenAndShown() {
        app.getSharedPreferences("KS_Preferences", 0).edit().putBoolean("NEEDED_TIME_PREFERENCE", true)
                .putInt("VELOCITY_SHOW_PREFERENCE", 2).commit(); // split time and speed: always
        ActivityController<ShowMileageView> screen = openTrackingScreen(null);
        // Two fixes 120 m apart are the first movement, after which a running track id exists.
        walk(0, 1);
        long id = prefs.getRunningTrackId();
        assertTrue(id != -1);
        walk(2, 9);
        // Fixes 0 to 9 cover 1080 m, so the call comes at 1 km with the 432 s split (7 min 12 s)
        // and the speed of 120 m in 48 s, 9.0 km/h.
        assertEquals("1 kilometer. Last kilometer in 7 minutes 12 seconds. Current speed: 9.0 km/h",
                speech().getLastSpokenText());
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1080, new TripSaver(app).getTrack(id).getDistance(), 1);
        ShowMileageView shown = screen.get();
        assertEquals("1.08 kilometers", text(shown, R.id.txtDistance));
        // 432 s is 7 minutes 12 seconds, shown as 0:07 h.
        assertEquals("0:07 h", text(shown, R.id.txtDuration));
        assertEquals("9.0 km/h", text(shown, R.id.txtSpeed));
        assertEquals("Last kilometer in 7:12", text(shown, R.id.txtSplit));

        View path = shown.findViewById(R.id.drawView);
        assertEquals(View.VISIBLE, path.getVisibility());
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        path.draw(canvas);
        // Splitting on the marker gives one more piece than there are markers, so this counts the
        // resource bitmaps the path view drew.
        assertEquals(10, shadowOf(canvas).getDescription().split("Bitmap for resource").length - 1);
    }

    // 3. No fix within four intervals shows the timeout; turning GPS off shows its error.
    @Test
    public void noFixShowsTimeoutAndGpsOffShowsError() {
        ActivityController<ShowMileageView> screen = openTrackingScreen(null);
        // Advances 72 s with no fix simulated; the message carries that 72.
        ShadowLooper.idleMainLooper(72, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.noLocationUpdReceived, "72"), text(screen.get(), R.id.txtMessage));
        // Disabling GPS while the screen is up is reported under the provider's name.
        setGps(false);
        idle();
        assertEquals(app.getString(R.string.providerWasDisabled, "gps"), text(screen.get(), R.id.txtMessage));
    }

    // 4. Pause and resume from the screen's button and from the notification's actions 2 and 3.
    @Test
    public void pauseResumeAndStopFromScreenAndNotification() {
        ActivityController<ShowMileageView> screen = openTrackingScreen(null);
        screen.get().findViewById(R.id.pauseBtn).performClick();
        assertEquals(app.getString(R.string.resumeTracking), text(screen.get(), R.id.pauseBtn));
        // Pausing unregisters the engine's listener, and resuming registers a single one again.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        screen.get().findViewById(R.id.pauseBtn).performClick();
        assertEquals(app.getString(R.string.pauseTracking), text(screen.get(), R.id.pauseBtn));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        // Takes the service's notification under id 42; its first action's saved intent pauses
        // tracking, and its second finishes the screen, each delivered through newIntent.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        screen.newIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals(app.getString(R.string.resumeTracking), text(screen.get(), R.id.pauseBtn));
        screen.newIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent());
        assertTrue(screen.get().isFinishing());
    }

    // 4. Stop saves the trip, makes it the last track, stops the service and MainView offers the resume.
    @Test
    public void stopSavesTheTripAndMainViewOffersResume() {
        MainView main = startMainView();
        main.findViewById(R.id.startTrackingWalkBtn).performClick();
        // Passes on the walk button's start intent, so the screen gets the extras MainView set.
        ActivityController<ShowMileageView> screen = openTrackingScreen(trackingScreenStartedBy(main));
        walk(0, 9);
        screen.get().findViewById(R.id.stopBtn).performClick();
        // Stop stores 9 × 120 m = 1080 m and 9 × 48 s = 432_000 ms, and resets the running id to
        // -1.
        assertEquals(1080, lastTrip().getDistance(), 1);
        assertEquals(432_000, lastTrip().getElapsedTime());
        assertEquals(-1, prefs.getRunningTrackId());
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The controller destroys the service, and only after that must the engine's listener be
        // gone.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(screen.get().isFinishing());

        // Hands MainView the screen's result code for request 42, after which MainView shows the
        // resume button.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.resumeBtn).getVisibility());
    }

    // 5. The resume button continues the last track and walking on adds to its distance.
    @Test
    public void resumeButtonContinuesTheLastTrack() {
        // Makes a finished 10-point walk, fixes 0 to 9, the last track.
        prefs.setLastTrackId(storeTrip(10, 1080));
        MainView main = startMainView();
        main.findViewById(R.id.resumeBtn).performClick();
        ActivityController<ShowMileageView> screen = openTrackingScreen(trackingScreenStartedBy(main));
        walk(10, 12);
        screen.get().findViewById(R.id.stopBtn).performClick();
        // 1320 = 1080 + 2 × 120 m and 528_000 = 432_000 + 2 × 48 s, so only the steps between new
        // fixes 10, 11 and 12 count and none across the join; the points are 10 stored plus 3 new.
        assertEquals(1320, lastTrip().getDistance(), 1);
        assertEquals(528_000, lastTrip().getElapsedTime());
        assertEquals(13, lastTrip().getTrack(app).getAllPoints().size());
    }

    // 5. A track of more than 500 points asks first; at start-up a running track is offered and
    // continued in its segment: the join and the split add the wall-clock gap, not the fix's elapsed clock.
    @Test
    public void bigTrackAsksFirstAndRunningTrackIsContinuedAtStartUp() {
        // 501 points is over 500, so the resume press opens a confirmation dialog and starts no
        // activity.
        prefs.setLastTrackId(storeTrip(501, 60000));
        MainView main = startMainView();
        main.findViewById(R.id.resumeBtn).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog is confirmed, running the looper lets the start go through.
        idle();
        trackingScreenStartedBy(main);

        // A 3-point track (fixes 0 to 2, 96 s, 240 m) is written into preferences as running, so
        // the next MainView start offers to continue it.
        long running = storeTrip(3, 240);
        app.getSharedPreferences("KS_Preferences", 0).edit().putLong("RUNNING_TRACK_ID", running).commit();
        main = startMainView();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = trackingScreenStartedBy(main);
        assertEquals(running, prefs.getLastTrackId());
        assertFalse(app.getSharedPreferences("KS_Preferences", 0).getBoolean("SPLIT_TRACK_PREFERENCE", true));
        app.getSharedPreferences("KS_Preferences", 0).edit().putBoolean("NEEDED_TIME_PREFERENCE", true).commit();
        ActivityController<ShowMileageView> screen = openTrackingScreen(intent);
        // Fixes 3 to 9 add 7 × 120 m to the stored 240 m, which gives the 1080 m checked after the
        // stop.
        walk(3, 9);
        String[] split = text(screen.get(), R.id.txtSplit).replace("Last kilometer in ", "").split(":");
        long splitSeconds = Long.parseLong(split[0]) * 60 + Long.parseLong(split[1]); // from fix 0, as the time below
        // 384 s is 8 × 48 s; the upper bound of 444 leaves 60 s for the test's own running time
        // before fix 3 arrives.
        assertTrue(String.valueOf(splitSeconds), splitSeconds >= 384 && splitSeconds < 444);
        screen.get().findViewById(R.id.stopBtn).performClick();
        assertEquals(1080, lastTrip().getDistance(), 1);
        long time = lastTrip().getElapsedTime(); // 96 s stored, about 48 s to fix 4, 48 s each to fix 9
        assertTrue(String.valueOf(time), time >= 384_000 && time < 444_000);
        // Stored points keep their own timestamps when the track is continued.
        assertEquals(fix(2).getTime(), lastTrip().getTrack(app).getAllPoints().get(2).getTime());
    }

    // With Play services the settings check passes and the same walk runs through FusedLocationUpdater.
    @Test
    public void withPlayServicesTheWalkRunsThroughTheFusedEngine() {
        installPlayServices();
        MainView main = startMainView();
        main.findViewById(R.id.startTrackingWalkBtn).performClick();
        idle();
        ActivityController<ShowMileageView> screen = openTrackingScreen(trackingScreenStartedBy(main));
        // The first registered listener is not a LocationTracker, so fixes reach the app through
        // the other engine.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().get(0) instanceof LocationTracker);
        walk(0, 9);
        // Without the split and speed options that the walking test sets, the call says only the
        // kilometre.
        assertEquals("1 kilometer", speech().getLastSpokenText());
        assertEquals("1.08 kilometers", text(screen.get(), R.id.txtDistance));
    }
}
