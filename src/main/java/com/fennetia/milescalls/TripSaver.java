/*
 * Persists trips in SQLite across two tables: tracks keeps one summary row per trip, and
 * gpx_objects keeps the recorded points as JSON text under the same id. Each public method opens a
 * database through the helper, passes the handle to private routines and closes it afterwards.
 * insertTrack caps the number of stored trips at a preference value by dropping the oldest trip.
 * onUpgrade migrates older schema versions step by step up to 6, backfilling start times and
 * durations from the stored points.
 */
package com.fennetia.milescalls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TripSaver extends SQLiteOpenHelper {
    /**
     * Some queries below write the table names literally instead of using these constants.
     */
    private static final String GPX_OBJECTS = "gpx_objects";
    private static final String TRACKS = "tracks";

    /**
     * The order matters: readTrack reads these columns by index 0 to 6.
     */
    private static final String[] TRACK_COLUMNS = {"id", "description", "timestamp", "mode", "distance", "startTimestamp", "durationTimestamp"};
    private static final String[] GPX_COLUMNS = {"id", "gpxObject"};


    public TripSaver(Context context) {
        // Schema version 6; onCreate builds it directly, and onUpgrade runs only for databases at
        // a lower version.
        super(context, "HappyDB", null, 6);
    }

    /**
     * Close failures are printed and ignored, so a close inside finally does not replace the
     * method's result.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The id comes from the earliest timestamp and is removed from both tables so no points stay
     * behind; if several tracks share that timestamp, only the first row returned is deleted.
     */
    private void deleteOldestTrack(SQLiteDatabase db) {
        long id = findOldestTrackId(db);
        db.execSQL("DELETE FROM " + TRACKS + " WHERE id = " + id);
        db.execSQL("DELETE FROM " + GPX_OBJECTS + " WHERE id = " + id);
    }

    private void loadAllTracks(SQLiteDatabase db, LinkedList<Trip> tracks) {
        loadTracks(db, tracks, null, null);
    }

    /**
     * The filter is built from optional bounds: from alone gives timestamp >= ?, to alone gives
     * timestamp <= ?, and both are joined with AND; e.g. from=1000 and to=2000 gives args
     * {"1000","2000"}, while no bounds reads every row.
     */
    private void loadTracks(SQLiteDatabase db, LinkedList<Trip> tracks, Long from, Long to) {
        Cursor c = null;
        String selection = null;
        List<String> args = new ArrayList<String>();
        if (from != null) {
            selection = " timestamp >= ? ";
            args.add(from.toString());
        }
        if (to != null) {
            selection = selection == null ? " timestamp <= ? " : selection + " AND  timestamp <= ? ";
            args.add(to.toString());
        }
        try {
            // Rows come newest first; selectionArgs is null when there is no filter.
            c = db.query(TRACKS, TRACK_COLUMNS, selection, !args.isEmpty() ? args.toArray(new String[0]) : null, null, null, "timestamp desc", null);
            if (c.moveToFirst()) {
                do {
                    try {
                        // A row that fails to parse is printed and skipped, so one bad row does
                        // not abort the load.
                        tracks.add(readTrack(c));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
        } finally {
            closeCursor(c);
        }
    }

    /**
     * id is left out, so insert lets SQLite assign the INTEGER PRIMARY KEY and update leaves it
     * unchanged.
     */
    private ContentValues toContentValues(Trip trip) {
        ContentValues values = new ContentValues();
        values.put("timestamp", trip.getReferenceTime());
        values.put("description", trip.getDescription());
        values.put("mode", trip.getTrackIndex());
        values.put("distance", trip.getDistance());
        values.put("startTimestamp", trip.getStartTime());
        values.put("durationTimestamp", trip.getElapsedTime());
        return values;
    }

    private int countTracks(SQLiteDatabase db) {
        String query = "select count(*) from tracks";
        Cursor cursor = db.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            // count(*) always yields exactly one row.
            return cursor.getInt(0);
        } finally {
            closeCursor(cursor);
        }
    }

    private Track loadGpxData(SQLiteDatabase db, long trackId, boolean firstSegmentOnly) throws JSONException {
        Cursor cursor = db.query(GPX_OBJECTS, GPX_COLUMNS, " id = ?", new String[]{String.valueOf(trackId)}, null, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Only the first row found for this id is parsed.
                return readGpxData(cursor, firstSegmentOnly);
            } finally {
                closeCursor(cursor);
            }
        } else {
            closeCursor(cursor);
            return null;
        }
    }

    private long findOldestTrackId(SQLiteDatabase db) {
        String query = "select id FROM tracks WHERE timestamp = (SELECT min(timestamp) FROM tracks)";
        Cursor cursor = db.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * A null startTimestamp falls back to the reference timestamp and a null duration to 0; rows
     * that existed before onUpgrade added those columns hold nulls there.
     */
    private Trip readTrack(Cursor c) {
        String description = c.isNull(1) ? null : c.getString(1);
        long tId = c.getLong(0);
        return new Trip(tId, description, c.getLong(2), c.getInt(3), c.getFloat(4), c.isNull(5) ? c.getLong(2) : c.getLong(5), c.isNull(6) ? 0 : c.getLong(6));
    }

    private Track readGpxData(Cursor c, boolean firstSegmentOnly) throws JSONException {
        String text = c.getString(1);
        // Null or empty text gives null instead of a JSON parse error.
        if (text == null || text.length() == 0) {
            return null;
        } else {
            return Track.fromJson(new JSONArray(text), firstSegmentOnly);
        }
    }

    private void writeTrack(SQLiteDatabase db, Trip track, boolean ignoreGpxData) {
        // Runs before the values are read, so the stored start time includes its effect.
        track.initStartTime();
        ContentValues values = toContentValues(track);
        // Rows are matched by getTimestamp as id; update never inserts, so a trip with no row
        // writes nothing.
        db.update(TRACKS, values, "id = ?", new String[]{String.valueOf(track.getTimestamp())});
        // With ignoreGpxData only the summary columns are rewritten, which onUpgrade uses to avoid
        // rewriting points.
        if (!ignoreGpxData) {
            values = new ContentValues();
            final Track gpx = track.getTrack(null);
            if (gpx != null) {
                JSONArray jArray = gpx.toJsonArray();
                values.put("gpxObject", jArray.toString());
                db.update(GPX_OBJECTS, values, "id = ?", new String[]{String.valueOf(track.getTimestamp())});
            }
        }
    }

    /**
     * Inserts the summary first to get the generated id, then enforces the limit and stores the
     * points under that id; e.g. with a maximum of 50, a 51st row deletes the oldest track and
     * exactly 50 only sets the warning flag.
     */
    long insertTrack(Trip track, AppPreferences prefs) {
        long tId;
        SQLiteDatabase db = getWritableDatabase();
        try {
            int maxTracks = prefs.getMaxTracks();

            tId = db.insert(TRACKS, null, toContentValues(track));
            int numTracks = countTracks(db);
            if (numTracks > maxTracks) {
                deleteOldestTrack(db);
            } else if (numTracks == maxTracks) {
                prefs.setShowMaxTrackWarning(true);
            }

            ContentValues values = new ContentValues();
            values.put("id", tId);
            values.put("gpxObject", track.getTrack(null).toJsonArray().toString());
            db.insert(GPX_OBJECTS, null, values);
        } finally {
            closeDatabase(db);
        }
        // SQLiteDatabase.insert returns -1 on failure, and that value is returned as it stands.
        return tId;
    }

    public void clearAll() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // Both tables are emptied; any error is printed rather than thrown.
            db.delete(TRACKS, null, null);
            db.delete(GPX_OBJECTS, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(db);
        }
    }

    public void deleteTrack(Trip track) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // getTimestamp is used as the row id in both tables.
            db.delete(TRACKS, "id = ?", new String[]{String.valueOf(track.getTimestamp())});
            db.delete(GPX_OBJECTS, "id = ?", new String[]{String.valueOf(track.getTimestamp())});
        } finally {
            closeDatabase(db);
        }
    }

    public LinkedList<Trip> getTracks(Pair<Long, Long> limits) {
        LinkedList<Trip> tracks = new LinkedList<Trip>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // limits must be non-null; a null bound leaves that side open.
            loadTracks(db, tracks, limits.first, limits.second);
        } finally {
            closeDatabase(db);
        }
        return tracks;
    }

    public Trip getTrack(long trackId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TRACKS, TRACK_COLUMNS, " id = ?", new String[]{String.valueOf(trackId)}, null, null, null, null);
        // The else branch covers a null cursor; both the cursor and the database are closed on
        // either path.
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                return readTrack(cursor);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
        } else {
            closeCursor(cursor);
            closeDatabase(db);
            return null;
        }
    }

    Track getGpxData(long trackId) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Loads every segment, unlike the start-time step of onUpgrade, which reads only the
            // first.
            return loadGpxData(db, trackId, false);
        } finally {
            closeDatabase(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tracks( id INTEGER PRIMARY KEY, description TEXT, timestamp INTEGER, mode INTEGER, distance REAL, startTimestamp INTEGER, durationTimestamp INTEGER)");
        db.execSQL("CREATE TABLE gpx_objects( id INTEGER, gpxObject TEXT)");
        db.execSQL("CREATE INDEX gpx_objects_key_id_idx ON gpx_objects(id)");
        db.execSQL("CREATE INDEX tracks_timestamp_idx ON tracks(timestamp)");
    }

    /**
     * Upgrade tables and columns of old versions of the SQLite database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion >= 2 && oldVersion == 1) {
            db.execSQL("CREATE TABLE gpx_objects( id INTEGER, gpxObject TEXT)");
            // Copies the point text out of tracks into the new table under the same id.
            db.execSQL("INSERT INTO gpx_objects(id,gpxObject) SELECT id,gpxObject FROM tracks");
        }
        if (newVersion >= 3 && oldVersion <= 2) {
            db.execSQL("CREATE INDEX gpx_objects_key_id_idx ON gpx_objects(id)");
        }
        if (newVersion >= 4 && oldVersion <= 3) {

            // Add new column to tracks database. The tracks below are read and written with every
            // column, so the duration column of the next step is added here as well.
            db.execSQL("ALTER TABLE tracks ADD COLUMN startTimestamp INTEGER");
            // Because the rows below are written with every column, step 5 adds this column only
            // when oldVersion is exactly 4, avoiding a duplicate column for databases that come
            // through this step.
            db.execSQL("ALTER TABLE tracks ADD COLUMN durationTimestamp INTEGER");

            // Try to reload time from first point in last 14 tracks
            LinkedList<Trip> tracks = new LinkedList<Trip>();
            try {
                loadAllTracks(db, tracks);
                for (int i = 0; i < tracks.size(); i++) {
                    Trip track = tracks.get(i);
                    try {
                        long firstPointTime = track.getReferenceTime();
                        // Tracks are newest first, so only the 14 newest read their first point;
                        // the rest keep the reference time, which hides their time range in the
                        // list.
                        if (i < 14) {
                            Track gpx = loadGpxData(db, track.getTimestamp(), true);
                            if (gpx != null && !gpx.getAllPoints().isEmpty()) {
                                Location p = gpx.getAllPoints().get(0);
                                firstPointTime = p.getTime();
                            }
                        }
                        track.setStartTime(firstPointTime);
                        // ignoreGpxData is true, so only the summary row is rewritten.
                        writeTrack(db, track, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 5 && oldVersion <= 4) {
            if (oldVersion == 4) db.execSQL("ALTER TABLE tracks ADD COLUMN durationTimestamp INTEGER");

            // Try to compute the duration of the last 14 tracks, reset the rest
            LinkedList<Trip> tracks = new LinkedList<Trip>();
            try {
                loadAllTracks(db, tracks);
                for (int i = 0; i < tracks.size(); i++) {
                    Trip track = tracks.get(i);
                    try {
                        // The 14 newest get a duration computed from all their points; older ones
                        // are set to 0, which hides their duration and pace in the list.
                        if (i < 14) {
                            Track gpx = loadGpxData(db, track.getTimestamp(), false);
                            if (gpx != null) {
                                track.setElapsedTime(gpx.computeDuration());
                            }
                        } else {
                            track.setElapsedTime(0);
                        }
                        writeTrack(db, track, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 6 && oldVersion <= 5) {
            // Supports the timestamp ordering and range filters used by loadTracks and
            // getTotalDistance.
            db.execSQL("CREATE INDEX tracks_timestamp_idx ON tracks(timestamp)");
        }
    }

    /**
     * SQLite's TOTAL returns 0.0 rather than NULL when no rows match, and the same optional bounds
     * as loadTracks are concatenated into the SQL; e.g. limits (1000, null) gives WHERE timestamp
     * >= 1000.
     */
    public double getTotalDistance(Pair<Long, Long> limits) {
        String where = null;
        if (limits.first != null) {
            where = where == null ? " timestamp >= " + String.valueOf(limits.first) : where + " AND  timestamp >= " + String.valueOf(limits.first);
        }
        if (limits.second != null) {
            where = where == null ? " timestamp <= " + String.valueOf(limits.second) : where + " AND  timestamp <= " + String.valueOf(limits.second);
        }
        String query = "SELECT TOTAL(distance) FROM tracks";
        if (where != null) {
            query += " WHERE " + where;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        try {

            if (c.moveToFirst()) {
                return c.getDouble(0);
            } else return 0;
        } finally {
            closeCursor(c);
            closeDatabase(db);
        }
    }

    public void saveTrack(Trip track) {
        // Writes both the summary and the points.
        saveTrack(track, false);
    }

    public void saveTrack(Trip track, boolean ignoreGpxData) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            writeTrack(db, track, ignoreGpxData);
        } finally {
            closeDatabase(db);
        }
    }
}
