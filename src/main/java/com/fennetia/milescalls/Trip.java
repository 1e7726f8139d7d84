/*
 * Trip holds the summary of one track: distance, elapsed time, reference and start times,
 * description and activity index. The full Track can be kept in memory or loaded lazily from
 * TripSaver by timestamp. The class is Parcelable, and writeToParcel and the Parcel constructor
 * must list the fields in the same order. importTrack parses a GPX stream through
 * Utils.runWithProgress, can save the result, and then either reports an error or runs the
 * callback, a toast and an optional map view. Equality and hashing use only the timestamp.
 */
package com.fennetia.milescalls;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.fennetia.milescalls.activities.MapsView;

import java.io.IOException;
import java.io.InputStream;

public class Trip implements Parcelable {
    private float distance;
    private Track track;
    /**
     * Final activity index; the in-memory constructor copies it into the track's trackType.
     */
    private final int trackIndex;
    private long timestamp;
    private String description;
    private long referenceTime;
    private long startTime = 0;
    private boolean stopped = false;
    private long elapsedTime;
    /**
     * Not parceled and not set by any constructor, so it is 0 after construction or unparceling.
     */
    private long lastUpdate = 0;

    /**
     * For an in-memory track. track must be non-null because its trackType is written right away.
     * The start time is then derived from the track's first point.
     */
    Trip(long referenceTime, int trackIndex, Track track, float distance, long elapsedTime) {
        this.referenceTime = referenceTime;
        this.trackIndex = trackIndex;
        this.track = track;
        track.trackType = this.trackIndex;
        this.distance = distance;
        this.elapsedTime = elapsedTime;

        initStartTime();
    }

    /**
     * For stored summaries: the track stays null until getTrack loads it, and the given startTime
     * is kept, since initStartTime is not called.
     */
    public Trip(long timestamp, String description, long referenceTime, int trackIndex, float distance, long startTime, long elapsedTime) {
        this.timestamp = timestamp;
        this.description = description;
        this.referenceTime = referenceTime;
        this.trackIndex = trackIndex;
        this.distance = distance;
        this.startTime = startTime;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either one breaks
     * unparceling.
     */
    private Trip(Parcel in) {
        distance = in.readFloat();
        track = (Track) in.readValue(Track.class.getClassLoader());
        trackIndex = in.readInt();
        timestamp = in.readLong();
        description = in.readString();
        referenceTime = in.readLong();
        startTime = in.readLong();
        stopped = in.readByte() != 0;
        elapsedTime = in.readLong();
    }

    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    public static void importTrack(final InputStream in, final Activity activity, final Utils.Action callback, final boolean doSave, boolean showMap) {
        // One-element arrays let the worker action pass its result and error flag to the done
        // action, because anonymous classes can only capture effectively final variables.
        final boolean[] isEx = { false };
        final Trip[] trip = new Trip[1];

        Utils.Action workingThreadAction = new Utils.Action() {
            @Override
            public void invoke() {
                try {
                    Track gpxTrack = Track.parseGpx(in);
                    // The last point's time becomes the reference time; a track with no points
                    // throws here and ends in the error toast.
                    Location lastLoc = gpxTrack.getAllPoints().get(gpxTrack.getAllPoints().size() - 1);

                    Trip summary = new Trip(lastLoc.getTime(), gpxTrack.trackType, gpxTrack, gpxTrack.computeDistance(), gpxTrack.computeDuration());
                    summary.setDescription(gpxTrack.trackName);
                    summary.setElapsedTime(gpxTrack.computeDuration());
                    summary.setDistance(gpxTrack.computeDistance());
                    trip[0] = summary;

                    if (doSave) {
                        TripSaver db = new TripSaver(activity);
                        AppPreferences preferences = AppPreferences.getInstance(activity);
                        db.insertTrack(summary, preferences);
                    }
                } catch (Exception e) {
                    isEx[0] = true;
                } finally {
                    // The stream is closed whether or not parsing succeeded, and errors from close
                    // are ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };

        Utils.Action doneAction = new Utils.Action() {
            @Override
            public void invoke() {
                // Runs after the worker finishes. The callback runs before the import toast and
                // the map launch, so a failed map launch shows an error after the callback has
                // already run.
                if (isEx[0]) {
                    Toast.makeText(activity, activity.getString(R.string.someErrorOccured), Toast.LENGTH_LONG).show();
                } else {
                    if (callback != null) {
                        callback.invoke();
                    }
                    if (doSave) {
                        Toast.makeText(activity, activity.getString(R.string.trackImported), Toast.LENGTH_LONG).show();
                    }
                    if (showMap) {
                        try {
                            MapsView.launch(activity, trip[0]);
                        } catch (Exception e) {
                            Toast.makeText(activity, activity.getString(R.string.someErrorOccured), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        Utils.runWithProgress(activity, workingThreadAction, doneAction);
    }

    public float getDistance() {
        return distance;
    }

    public String getDescription() {
        return description;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    long getReferenceTime() {
        return referenceTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Track getTrack(Context context) {
        // The track is loaded only when none is held and a context is given. The summary's name,
        // type and total time are copied onto the loaded track. On any exception the stack trace
        // is printed and the method returns null.
        if (track == null && context != null) {
            TripSaver db = new TripSaver(context);
            try {
                this.track = db.getGpxData(this.timestamp);
                this.track.trackName = this.description;
                this.track.trackType = this.trackIndex;
                this.track.totalTime = this.elapsedTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return track;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Trip other = (Trip) obj;
        // Compares only timestamps, which matches hashCode.
        return this.timestamp == other.timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit timestamp into an int by XORing its high and low 32 bits.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    long getStartTime() {
        return startTime;
    }

    boolean isStopped() {
        return stopped;
    }

    void initStartTime() {
        // Replaces only an unset start (0) or one still equal to the reference time. It takes the
        // first point's time when the track has points, and the reference time otherwise. For
        // example, with referenceTime 5000, startTime 0 and no track, startTime becomes 5000.
        if (this.startTime == 0 || this.startTime == this.referenceTime) {
            startTime = track != null && !track.getAllPoints().isEmpty() ? track.getAllPoints().get(0).getTime() : this.referenceTime;
        }
    }

    void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    void stop() {
        stopped = true;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void updateDistance() {
        // Without a track the previous distance is kept, and updateElapsedTime acts the same way.
        if (this.track == null) {
            return;
        }
        this.distance = this.track.computeDistance();
    }

    public void updateElapsedTime() {
        if (this.track == null) {
            return;
        }
        this.elapsedTime = this.track.computeDuration();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(distance);
        // writeValue writes the Track through Parcel's generic value handling, which needs a
        // matching readValue with Track's class loader on the read side.
        out.writeValue(track);
        out.writeInt(trackIndex);
        out.writeLong(timestamp);
        out.writeString(description);
        out.writeLong(referenceTime);
        out.writeLong(startTime);
        out.writeByte((byte) (stopped ? 1 : 0));
        out.writeLong(elapsedTime);
    }
}
