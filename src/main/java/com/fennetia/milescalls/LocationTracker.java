package com.fennetia.milescalls;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.fennetia.milescalls.activities.ShowMileageView;

import java.util.LinkedList;
import java.util.List;

/** Location tracker base class
 *  Contains a general implementation of the tracking loop
 *  To use, subclass and implement methods startUpdates(), stopUpdates() and restartUpdates().
 *  Instruct your location provider to call LocationTracker.onLocationChanged(Location)
 */

public abstract class LocationTracker
{
    public static final String MILES_BROADCAST_INTENT = "com.milescalls.gpsbroadcast";

    // event types sent with the broadcast
    private static final int LOCATION_CHANGED = 1;
    private static final int NO_CHANGE = 2;        // not broadcast
    private static final int TRACKING_RESUMED = 3;
    private static final int MARK_REACHED = 4;

    // notification action ids
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_STOP = 3;

    // speed readings are only taken while below this threshold
    private static final double MAX_SPEED = 0.02777777777777778;

    // contains all received readings, including bad ones
    Track filteredTrack = null;

    volatile Track track;
    private final LinkedList<Location> turnPoints = new LinkedList<>();
    private boolean paused;
    double speed;
    boolean nextCallShown = false;
    String provider = null; // provider that's being used
    private NotificationHelper notifier;
    float distance = 0;
    double unitScale = 1.0;
    boolean announceSplits;
    Long lastSplitSeconds;
    boolean announceSpeed;

    private boolean recordOnStart;  // saves complete track even locations with bad accuracy

    Trip trip;          // main trip object
    private Runnable timeoutTask = null;
    private Handler timeoutHandler = null;
    private double jumpThreshold;
    private final TripSaver storage;
    int unit;           // measure unit, 1 = metric
    private boolean firstFix;

    private Location lastLocation;

    final Context context;   // accessible by subclasses
    private volatile boolean running; // running = monitor location updates
    private int mode;         // tracking mode
    private boolean slowMode;         // affects update interval and minimum movement

    long interval;           // interval of location updates
    private final AppPreferences settings;
    private final boolean detectTurns;

    private int reportedUnits;           // the number of units that have been logged (1,2,3 etc..)

    private final LinkedList<Location> recentLocations;

    private static class AccuracySample
    {
        float accuracy;  //  the reported horizontal accuracy in meters
        long age;       // number of updates that have passed since this sample

        AccuracySample(long n) {
            accuracy=Float.MAX_VALUE;
            age = n;
        }
    }
    private AccuracySample[] accuracySamples;   // samples sorted by accuracy, used for accuracy evaluation

    // broadcast intents are created once and reused
    private Intent gpsIntent, errorIntent;

    LocationTracker(Context context, boolean recordOnStart, boolean detectTurns) {
        interval = 18000L;
        filteredTrack = null;
        track = new Track(false);
        trip = null; // no trip yet
        jumpThreshold = Double.MAX_VALUE;
        lastLocation = null;
        slowMode = false;
        unit = 1;
        firstFix = true;
        reportedUnits = 0;
        recentLocations = new LinkedList<>();
        accuracySamples = null;
        gpsIntent = errorIntent = null;

        this.context=context;
        this.detectTurns = detectTurns;
        notifier = new NotificationHelper(context);

        // prepare storage
        settings = AppPreferences.getInstance(context);
        this.recordOnStart = recordOnStart;
        storage = new TripSaver(context);
        if (recordOnStart) filteredTrack = new Track(true);
    }


    /** Discard all internal state. Used to re-activate the tracker after stop() */
    synchronized void reset() {
        resetFields();
    }

    /** Reinitialize all internal state */
    void resetFields() {
        lastLocation = null;
        recentLocations.clear();
        paused = false;
        running = false;
        speed = 0;
        // Ages 1..5 mark the slots oldest-last; accuracy starts at Float.MAX_VALUE, so
        // LOW_ACCURACY cannot trigger until real samples arrive.
        accuracySamples = new AccuracySample[5];
        for (int i = 0; i < accuracySamples.length; i++)
            accuracySamples[i] = new AccuracySample(i + 1);
        turnPoints.clear();
        // Broadcasting here also redraws the notification with the current distance.
        broadcastStatus(TRACKING_RESUMED, "");
    }

    // return true if GPS Disabled
    public static boolean isGpsDisabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider check is guarded on its own, so an exception from one does not hide the
        // other; GPS counts as disabled only when both report disabled or throw.
        try {
              if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return false;
        } catch (Exception ex){}
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return false;
        } catch (Exception ex){}
        return true;
    }

    /** start recording location updates
     * implemented by subclass */
    synchronized void start() {
        // Repeated calls are ignored while running, so only one timeout task and one set of
        // updates is ever active.
        if (running) return;

        if (isGpsDisabled(context)) {
            // location updates are disabled
            reportError(context.getString(R.string.gpsNotEnabled));
        }  else {
            // display "Next call at..."
            if (!nextCallShown) {
                nextCallShown = true;
                // The "next call" text is only set when no distance has been covered yet, i.e. on
                // a new trip.
                if (distance < 0.00001) {
                    String distStr = Utils.formatDistance(unitScale, unit, context);
                    String msg = context.getString(R.string.nextCall, distStr);
                    getNotifier().speak(msg);
                }
            }
            running = true;
            startUpdates();
            showNotification();

            // detect updates timeout
            timeoutHandler = new Handler();
            // If no fix arrives within 4 update intervals, a message is shown. Example: an
            // interval of 18000 ms gives a 72 s timeout. cancelTimeout() on the first location
            // update removes this task.
            final long timeout = 4 * interval;
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    String timeoutMsg = context.getString(R.string.noLocationUpdReceived,
                            Long.toString(timeout / 1000));
                    broadcastStatus(LOCATION_CHANGED, timeoutMsg);
                }
            };
            timeoutHandler.postDelayed(timeoutTask, timeout);
        }
    }
    abstract void startUpdates();               // implemented by subclass

    /** Stops receiving updates without changing state. */
    private void stopRequest() {
        running = false;
        stopUpdates();               // implemented by subclass
    }

    /** Stops the tracking process and closes the notification */
    synchronized void stop() {
        stopRequest();
        cancelTimeout();
        nextCallShown = false;
        closeNotifier();
    }
    abstract void stopUpdates(); // implemented by subclass

    /** Ignores further location updates and saves the current trip, if any */
    synchronized void stopAndSave() {
        // Only clears the flag; the provider subscription stays in place, but onLocationChanged
        // drops further fixes.
        running = false;
        if (trip != null) saveTrip();
    }

    private void restartIfRunning() {
        if (!running) return;
        restartUpdates();
    }
    abstract void restartUpdates();            // implemented by subclass

 /* checks reported accuracy of location. Returns VALID_LOCATION if acceptable
 */
    private int checkLocation(Location loc) {
        return validateLocation(loc, null, false);
    }
    private static final int INVALID_LOCATION=0;
    private static final int VALID_LOCATION=1;
    static final int BAD_ACCURACY=2;
    private static final int LOW_ACCURACY=3;
    private static final int LOCATION_JUMP=4;

    /** Tests if the location is valid
     * by checking accuracy and the typical speed since previous location
     *
     * @param curLoc the current location
     * @param prevLoc previous location where the trip was recorded, or null
     * @param force flag that indicates to only check for jumps
     * @return VALID_LOCATION if location is valid, else the reason code
     */
    private int validateLocation(Location curLoc, Location prevLoc, boolean force) {
        if (!force) {
            // when accuracy is bad, ignore it
            if (curLoc == null || curLoc.getAccuracy() >= 100)
                return BAD_ACCURACY;
            // compare against the recent accuracy samples
            if (!detectTurns && curLoc.getAccuracy() > accuracySamples[2].accuracy)
                return LOW_ACCURACY;
        }

        if (prevLoc != null && !TrackUtils.isSpeedWithin(curLoc, prevLoc, jumpThreshold))
            return LOCATION_JUMP;

        return VALID_LOCATION;
    }

    /**
     * Keeps the 5 most recent accuracy readings sorted best-first; validateLocation() compares new
     * fixes against index 2, the median of the five.
     */
    private void addSample(Location loc) {
        if (loc == null) return;

        // update ages
        for(AccuracySample sample : accuracySamples) ++sample.age;

        //  locate the oldest sample (the first one if none is found)
        int i=0;
        for(int k = 0; k < 5; ++k) {
            if (accuracySamples[k].age == 6) {
                i = k;
                break;
            }
        }
        // overwrite it using remaining samples
        // new samples are added later in the array
        for( ; i < 4; ++i) {
            // shift
            accuracySamples[i].accuracy=accuracySamples[i+1].accuracy;
            accuracySamples[i].age=accuracySamples[i+1].age;
        }
        accuracySamples[4].accuracy = loc.getAccuracy();
        accuracySamples[4].age=1;

        // re-add sample at correct order
        for(i=4; i > 0; --i) {
            if (accuracySamples[i].accuracy < accuracySamples[i-1].accuracy) {
                float a=accuracySamples[i-1].accuracy;
                long b=accuracySamples[i-1].age;
                accuracySamples[i-1].accuracy=accuracySamples[i].accuracy;
                accuracySamples[i-1].age = accuracySamples[i].age;
                accuracySamples[i].accuracy=a;
                accuracySamples[i].age = b;
            } else break;
        }
    }

    private void addRecentLocation(Location loc) {
        recentLocations.add(loc);
        // keep last 10 samples
        if (recentLocations.size() >10)
            recentLocations.removeFirst();
    }

    private void addTurnPoint(Location loc) {
        turnPoints.add(loc);
        // only 3 points needed for angle detection
        if (turnPoints.size() > 3)
            turnPoints.removeFirst();
    }

    /** saves the trip */
    private void saveTrip() {
        // Any failure while saving is swallowed, so a save error never stops tracking.
        try {
            List<Location> allPoints = track.getAllPoints();
            // The end time is the last recorded fix, or the current time if the track is empty.
            long endTime = allPoints.isEmpty() ?  System.currentTimeMillis() :
                    allPoints.get(allPoints.size() - 1).getTime();
            trip.setReferenceTime(endTime);
            trip.setElapsedTime(track.getTotalTime());
            trip.setDistance(UnitConverter.convertFromUnits(distance, unit));
            storage.saveTrack(trip);
        }
        catch (Exception err) {
        }
    }

    // angle under 140 degrees is probably a turn
    private static final double TURN_ANGLE = 140;

    /** @return true if the user has turned significantly since previous point */
    private boolean isTurning() {
        // need at least 3 points to detect if user is turning
        if (turnPoints.size() < 3) return false;
        double angle = angleBetween(turnPoints.get(0), turnPoints.get(1), turnPoints.get(2));
        // take the smallest of the 2 angles
        // accept both concave and convex angles
        if (angle > 180.0) angle = 360.0 - angle;
        return angle < TURN_ANGLE;
    }

    /* Law of cosines */
    private double angleBetween(Location p1, Location p2, Location p3) {
        double d1 = p1.distanceTo(p3); //AC edge length
        double d2 = p1.distanceTo(p2); //AB edge length
        double d3 = p2.distanceTo(p3); //BC edge length
        double radians = Math.acos(
                (Math.pow(d3, 2.0) + Math.pow(d2, 2.0) - Math.pow(d1, 2.0)) / (2.0 * d3 * d2)
        );
        return Math.abs(radians * (180.0 / Math.PI));
    }

    int getMode() {
        return mode;
    }

    /** called by subclass upon location update */
    public void onLocationChanged(Location loc) {
        synchronized (this) {
        if (!running) return;

        int eventType = LOCATION_CHANGED;
        boolean warnAccuracy = false;
        String errorMsg = "";

            if (loc == null) {
                errorMsg = context.getString(R.string.receivedInvalidLocation);
            } else {

                // store in the complete records
                if (recordOnStart) filteredTrack.appendPoint(loc, null);

                boolean wasStationary = isStationary();

                // event type reported when the location is accepted without recording movement;
                // the first location received is always reported
                int updateType;
                if (firstFix) {
                    firstFix = false;
                    updateType = TRACKING_RESUMED;
                } else {
                    updateType = NO_CHANGE;
                }
                cancelTimeout();

                warnAccuracy = loc.getAccuracy() > 50;

                if (checkLocation(loc) != VALID_LOCATION) {
                    // Bad accuracy, don't add in recent locations
                    warnAccuracy = true;
                } else {  //decide whether to take new position
                    if (recentLocations.isEmpty()) {
                        // add the sample to recentLocations so we have one data sample
                        addRecentLocation(loc);
                        eventType = updateType;
                    } else {
                        // minimum moved distance which is expected & accepted
                        int minMeters = 100;
                        if (wasStationary) minMeters = 50;
                        else if (slowMode)
                            minMeters = 66; // must travel measurable distance

                        double distance = 0;
                        double candidateSpeed = 0;

                        double newDistance;
                        int validation;

                        // if stationary, try to find an acceptable location from previous points.
                        double thresholdDistance = UnitConverter.convertMeters(minMeters, unit);
                        // While stationary, the fix is measured from the first recent location
                        // that passes the speed-jump check, so a single noisy fix cannot block the
                        // start. If none passes, validation keeps the last failed code.
                        if (wasStationary) {
                            int i = 0;
                            validation = INVALID_LOCATION;
                            for (; i < recentLocations.size(); i++) {
                                validation = validateLocation(loc, recentLocations.get(i), true);
                                if (validation == VALID_LOCATION) break;
                            }
                            if (i < recentLocations.size()) {
                                Location found = recentLocations.get(i);
                                newDistance = found.distanceTo(loc);
                                distance = UnitConverter.convertMeters((float) newDistance, unit);

                                candidateSpeed = TrackUtils.speedBetween(loc, found);
                                lastLocation = found;
                            }
                        }
                        else {
                            // While moving, the jump check runs against the single slot
                            // recentLocations[0], which is then replaced by this fix even if it
                            // gets rejected further down.
                            validation = validateLocation(loc, recentLocations.get(0), false);
                            // After reset(), lastLocation is null; this falls back to the track's
                            // last point. If the track is empty as well, the next line throws.
                            if (lastLocation == null) lastLocation=this.track.lastLocation();
                            newDistance = lastLocation.distanceTo(loc);
                            distance = UnitConverter.convertMeters((float) newDistance, unit);
                            candidateSpeed = TrackUtils.speedBetween(loc, lastLocation);
                            recentLocations.set(0, loc);
                        }

                        if (validation != VALID_LOCATION) {
                            if (wasStationary) addRecentLocation(loc);
                            warnAccuracy = true;
                        } else {
                            if (announceSpeed) {
                                // ignore speed beyond the threshold - means error
                                if (candidateSpeed > 0.000001 && candidateSpeed < MAX_SPEED &&
                                        speed >= MAX_SPEED) {
                                    speed = candidateSpeed;

                                    updateType = TRACKING_RESUMED;
                                }
                            }

                            Location turnPoint = null;
                            // store the location in the turn point candidates
                            boolean isTurn = false;

                            if (detectTurns && !wasStationary) {
                                addTurnPoint(loc);
                                // check if there was a significant turn
                                isTurn = isTurning();
                                if (isTurn) {
                                    // use the middle point as turn point
                                    turnPoint = turnPoints.get(1);
                                    // skip a turn point that was already recorded
                                    if (turnPoint.equals(lastLocation) ||
                                        track.containsPoint(turnPoint)) turnPoint = null;
                                }
                            }

                            // record the point and/ or turn point
                            if (distance > thresholdDistance || (isTurn && distance > Math.PI)) {
                                if (wasStationary) restartIfRunning();
                                // Records the corner before the current fix and measures distance
                                // along both legs. Example: legs of 40 m and 30 m add 70 m, not
                                // the direct 50 m.
                                if (turnPoint != null) {
                                    track.appendPoint(turnPoint, lastLocation);
                                    // convert to user distance units
                                    newDistance = UnitConverter.convertMeters(lastLocation.distanceTo(turnPoint), unit);
                                    float newDistance2 = UnitConverter.convertMeters(turnPoint.distanceTo(loc), unit);
                                    distance = newDistance + newDistance2;
                                    lastLocation = turnPoint;
                                }

                                track.appendPoint(loc, lastLocation);   // add last point

                                // The first accepted movement creates and inserts the trip; its id
                                // is stored in the settings so a running trip can be found again.
                                // A failed insert leaves the trip without an id, but tracking goes
                                // on.
                                if (this.distance < 0.00001) { // first position has been added
                                    // write to database
                                    long currentTime = System.currentTimeMillis();
                                    float tripDistance = UnitConverter.convertFromUnits((float)distance, unit);
                                    trip = new Trip(currentTime, getMode(), track, tripDistance, 0l);
                                    try {
                                        long tripId = storage.insertTrack(trip, settings);
                                        trip.setTimestamp(tripId);
                                        settings.setRunningTrackId(tripId);
                                    } catch (Exception err) {
                                    }
                                }
                                this.distance = (float) (this.distance + distance);

                                // time needed for the last km or mile
                                if (announceSplits) {
                                    // Takes the track point about 1000 m back, or 1609.344 m (one
                                    // mile) when the unit is not metric; the split is the time
                                    // from there to this fix, or null until the track is that
                                    // long.
                                    Location splitAt = track.findLocationBefore((long) (unit == 1 ? 1000.0F : 1609.344F));
                                    lastSplitSeconds = null; // not ready split yet
                                    if (splitAt != null)
                                        lastSplitSeconds = TrackUtils.elapsedMillisBetween(loc, splitAt) / 1000L;
                                }

                                lastLocation = loc;
                                speed = candidateSpeed;

                                // report on once every N units
                                int currentUnitsKm = (int) (this.distance / unitScale);
                                if (currentUnitsKm > reportedUnits) {
                                    saveTrip();
                                    reportedUnits = (int) (this.distance / unitScale);
                                    eventType = MARK_REACHED;
                                } else {
                                    eventType = TRACKING_RESUMED;
                                }
                            } else {
                                // moved only a small distance
                                if (wasStationary) addRecentLocation(loc);
                                eventType = updateType;
                            }
                        }
                    }
                }

                // The sample is recorded after validation so the current fix is judged against
                // earlier readings only.
                if (!detectTurns) addSample(loc);
            }

            // report now
            if (eventType != NO_CHANGE) {
                broadcastStatus(eventType, errorMsg.isEmpty() ? (warnAccuracy ?
                        context.getString(R.string.gpsInaccurate) : "") : errorMsg);
            }
        }
    }

    /* Posts the notification to the status bar */
    private void showNotification() {
        String notifyText = Utils.formatDistanceFull(distance, unit, context);

        Utils.showNotificationWithActions(notifyText, context, ShowMileageView.class,
                new Utils.NotificationAction(ACTION_PAUSE, R.drawable.ic_pause_black_48dp, R.string.pauseTracking),
                new Utils.NotificationAction(ACTION_STOP, R.drawable.ic_stop_black_48dp, R.string.stopTracking));
    }

    /** call this when re-activating the tracker on a previous trip */
    void resume(Trip trip, Context context) {
        track = trip.getTrack(context);
        Location lastLoc = track.lastLocation();
        if (lastLoc != null) lastLocation = lastLoc;
        // continue log
        distance = UnitConverter.convertMeters(trip.getDistance(), unit);
        reportedUnits = (int)(distance / unitScale);
        this.trip = trip;
        settings.setRunningTrackId(trip.getTimestamp());
        // A resumed trip never appends to the complete record.
        recordOnStart = false;
        broadcastStatus(TRACKING_RESUMED, "");
    }

    boolean isPaused() {
        return paused;
    }

    void pauseTracking() {
        stopRequest();
        cancelTimeout();
        // A new segment makes isStationary() true, so after a pause the next fix goes through the
        // stationary search.
        this.track.startNewSegment();
        paused = true;
        speed = 0;
    }


    /** Broadcasts the result and updates the notification */
    private void broadcastStatus(int eventType, String msg) {

        showNotification();
        // The intent is reused, and every extra is overwritten on each call, so no stale value is
        // carried over.
        if (gpsIntent == null) {
            gpsIntent = new Intent();
            gpsIntent.setAction(MILES_BROADCAST_INTENT);
        }
        gpsIntent.putExtra("locationChgType", eventType);
        gpsIntent.putExtra("mDistance", distance);
        gpsIntent.putExtra("mMeasureUnit", unit);
        gpsIntent.putExtra("duration", track.getTotalTime());
        gpsIntent.putExtra("mLastMileOrKmTime__sec", lastSplitSeconds);
        gpsIntent.putExtra("gpsMsg", msg);
        gpsIntent.putExtra("mSpeed", speed);
        context.sendBroadcast(gpsIntent);

        if (eventType == MARK_REACHED) {
            String notifyText = Utils.describeMarkReached(distance, unit, context);

            if (announceSplits) notifyText += ". " + Utils.formatLapTime(lastSplitSeconds, unit, true, context);

                if (announceSpeed)
                    notifyText += ". " + context.getString(R.string.velocity,
                            context.getString(R.string.currentVelocity),
                            Utils.formatSpeed(speed, unit, context));

                getNotifier().speak(notifyText);
                getNotifier().vibrate(1000);
           }
            else if (eventType == TRACKING_RESUMED && distance > 0.00001 && mode == 2) {
                // short signal on distance update
            getNotifier().vibrate(400);
        }
    }

    /** Posts an error to the notification area and broadcasts it */
    void reportError(String error) {

        Utils.showNotification(error, context, ShowMileageView.class);

        // broadcast error notification
        if (errorIntent == null) {
            errorIntent = new Intent();
            errorIntent.setAction(MILES_BROADCAST_INTENT);
            errorIntent.putExtra("error", true);
        }
        errorIntent.putExtra("errorMsg", error);
        context.sendBroadcast(errorIntent);
    }

    /** Tells the user that an error occurred. */
    void reportGenericError() {
        reportError(context.getString(R.string.someErrorOccured));
    }

    private void reportProviderDisabled(String provider) {
        reportError(context.getString(R.string.providerWasDisabled, provider));
    }

    /** Used by LocationManager & subclasses */
    void onProviderDisabled(String provider) {
        // Only the provider in use triggers an error; if this.provider is still null,
        // equalsIgnoreCase returns false.
        if (provider.equalsIgnoreCase(this.provider))
            reportProviderDisabled(provider);
    }

    void setMode(int mode, boolean slow) {
        this.mode = mode;
        slowMode = slow;
        this.interval = TrackUtils.updateIntervalMillis(mode, slow);
        track.trackType = this.mode;
        if (filteredTrack != null) filteredTrack.trackType = this.mode;
        // The jump threshold depends on the mode, so setMode must run before fixes arrive; until
        // then Double.MAX_VALUE turns the jump check off.
        jumpThreshold = TrackUtils.typicalSpeedFor(mode);
    }

    private void cancelTimeout() {
        if (timeoutHandler == null || timeoutTask == null) return;
        timeoutHandler.removeCallbacks(timeoutTask);
        // Both fields are cleared so that a second call does nothing.
        timeoutHandler = null;
        timeoutTask = null;
    }

    /** The state is extracted from the track's current segment */
    private boolean isStationary() {
        return track.isCurrentSegmentEmpty();
    }


    /** Returns the track's duration */
    long getDuration() {
        if (track == null) return 0L;
        return track.getTotalTime();
    }

    private NotificationHelper getNotifier() {
        if (notifier == null) notifier = new NotificationHelper(context);
        return notifier;
    }

    private void closeNotifier() {
        if (notifier != null) {
            try {
                notifier.release();
            } catch (Exception ignore) {}
            notifier = null;
        }
    }
}
