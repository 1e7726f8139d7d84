/*
 * Runs a bound and started service that owns one location-tracking engine and hands the service
 * itself to in-process clients through LocalBinder. onCreate reads the app preferences, picks a
 * fused or GPS-based engine depending on Play services availability, configures it and resumes the
 * last saved trip when one is recorded. onStartCommand then puts the service in the foreground and
 * starts updates. Almost every getter and control method reads or calls the engine directly, so
 * they need onCreate to have run. Removing the task stops the service, and onDestroy stops the
 * engine.
 */
package com.fennetia.milescalls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import playservices.PlayServicesChecker;

public class GPSTracker extends Service {
    private final IBinder binder = new GPSTracker.LocalBinder();
    private LocationTracker engine;
    private String statusMessage;

    /**
     * The engine is assigned before setMode and resetFields run on it. The status message is built
     * here so that onTaskRemoved can show it later.
     */
    private void startEngine(Context context, int moveMode, boolean slowMode, boolean collectAll, boolean useFused, boolean detectTurns) {
        LocationTracker tracker;
        if (useFused) {
            tracker = new FusedLocationUpdater(context, collectAll, detectTurns);
        } else {
            tracker = new GpsTracker(context, collectAll, detectTurns);
        }

        this.engine = tracker;
        this.engine.setMode(moveMode, slowMode);
        this.engine.resetFields();
        this.statusMessage = context.getString(R.string.somethingFinished, context.getString(R.string.app_name));
    }

    /**
     * A null trip leaves the engine without a resumed trip. With newSegment, the trip's track
     * opens a new segment before the engine resumes on it.
     */
    private void startTrip(Trip trip, Context context, boolean newSegment) {
        if (trip != null) {
            if (newSegment) {
                trip.getTrack(context).startNewSegment();
            }

            this.engine.resume(trip, context);
        }
    }

    private void setMeasureUnit(int unit) {
        this.engine.unit = unit;
    }

    private void setAnnounceSplits(boolean announceSplits) {
        this.engine.announceSplits = announceSplits;
    }

    private void setUnitScale(double unitScale) {
        this.engine.unitScale = unitScale;
    }

    private void setAnnounceSpeed(boolean announceSpeed) {
        this.engine.announceSpeed = announceSpeed;
    }

    public void stopAndSave() {
        this.engine.stopAndSave();
    }

    public Track getRoute() {
        return this.engine.filteredTrack;
    }

    public float getDistance() {
        return this.engine.distance;
    }

    public long getElapsedTime() {
        return this.engine.getDuration();
    }

    public double getSpeed() {
        return this.engine.speed;
    }

    public Track getTrack() {
        return this.engine.track;
    }

    /**
     * When no split has been recorded, the field is null and 0 seconds is returned.
     */
    public long getLastSplitSeconds() {
        Long lastSplit = this.engine.lastSplitSeconds;
        long seconds;
        if (lastSplit == null) {
            seconds = 0L;
        } else {
            seconds = lastSplit;
        }

        return seconds;
    }

    public Trip getTrip() {
        return this.engine.trip;
    }

    /**
     * Idle here means the engine's nextCallShown flag is false.
     */
    public boolean isIdle() {
        return !this.engine.nextCallShown;
    }

    public boolean isPaused() {
        return this.engine.isPaused();
    }

    public void pauseRecording() {
        this.engine.pauseTracking();
    }

    public void resetRecording() {
        this.engine.reset();
    }

    /**
     * Creates the notification channel the tracking notifications are posted to (Android 8 on);
     * creating it again changes nothing.
     */
    public static void prepare(Context context) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Utils.NOTIFICATION_CHANNEL,
                    context.getString(R.string.trackingChannel), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    public static void stopTrackerService(Context context) {
        context.stopService(new Intent(context, GPSTracker.class));
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        AppPreferences prefs = AppPreferences.getInstance(this.getApplicationContext());
        boolean collectAll = prefs.isCollectAll();
        // Fused location is used when Play services are available
        boolean useFused = PlayServicesChecker.getInstance().getAvailabilityStatus(this) == 0;
        boolean cornerMethod = prefs.isCornerMethodEnabled();
        // Slow mode is true when the GPS update preference is above zero. The engine must exist
        // before the setters below, because they write its fields directly.
        this.startEngine(this, prefs.getCurrentMoveMode(), prefs.getGpsUpdate() > 0, collectAll, useFused, cornerMethod);
        this.setUnitScale(prefs.getNotifyInterval());
        this.setMeasureUnit(prefs.getMeasureUnit());
        this.setAnnounceSplits(prefs.isNeededTime());
        this.setAnnounceSpeed(prefs.shouldShowVelocity(this));
        boolean lastTrackSet = prefs.isLastTrackObjSet();
        if (lastTrackSet) {
            TripSaver tripSaver = new TripSaver(this.getApplicationContext());

            try {
                // Any failure while loading or resuming the saved trip is only logged, and the
                // service keeps running without it.
                this.startTrip(tripSaver.getTrack(prefs.getLastTrackId()), this, prefs.isSplitTrack());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        this.stopEngine();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground before updates start. A failure in startUpdates is
        // only logged, so the service stays in the foreground with its notification.
        this.startForeground(Utils.NOTIFICATION_ID, Utils.createRunningNotification(this));

        try {
            this.startUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        // Stopping the service here leads to onDestroy, which stops the engine.
        Toast.makeText(this.engine.context, this.statusMessage, Toast.LENGTH_LONG).show();
        // The toast uses the engine's context and the message prepared in startEngine.
        this.stopService(new Intent(this, GPSTracker.class));
    }

    /**
     * The null check lets this run even if startEngine never completed.
     */
    public void stopEngine() {
        LocationTracker engine = this.engine;
        if (engine != null) {
            engine.stop();
        }

    }

    public void startUpdates() {
        this.engine.start();
    }

    /**
     * Returns the service object itself, so bound clients in the same process call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public GPSTracker getService() {
            return GPSTracker.this;
        }
    }
}
