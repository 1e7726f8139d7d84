package com.fennetia.milescalls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up for tests: each test gets a fresh application, so the settings singleton and the listed photos must go. */
public class TestSupport {
    public static void resetPreferences() {
        try {
            // Clears the private static field by name. Renaming it turns every test's set-up into
            // an AssertionError.
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The list is static and outlives the application, so photos from one test would leak into
        // the next.
        MediaStoreImages.paths.clear();
    }

    /** Saves a trip of one straight segment from start to end, as the tracker does; returns its id. */
    public static long saveTrip(Context context, String name, int mode, long start, long end, float meters) {
        Track track = new Track();
        Track.TrackSegment segment = new Track.TrackSegment();
        segment.points.add(point(48.0, 11.0, start));
        segment.points.add(point(48.01, 11.01, end));
        track.segments.add(segment);
        // The flat point list is filled as well as the segment, as the tracker does.
        track.getAllPoints().addAll(segment.points);
        // Elapsed time is end - start in milliseconds.
        Trip trip = new Trip(end, mode, track, meters, end - start);
        trip.setDescription(name);
        return new TripSaver(context).insertTrack(trip, AppPreferences.getInstance(context));
    }

    private static Location point(double lat, double lon, long time) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(time);
        return loc;
    }

    /** The points of a GPX stream, read by the app's own parser. */
    public static List<Location> gpxPoints(InputStream in) throws Exception {
        // The caller's stream is closed here, even when parsing throws.
        try (InputStream stream = in) {
            return Track.parseGpx(stream).getAllPoints();
        }
    }

    /** A photo file of the given size, taken (last modified) at time; listed by the media store. */
    public static File addPhoto(File dir, String name, int bytes, long time) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // Set after writing, which would otherwise stamp the file with the current time.
        file.setLastModified(time);
        // The provider is registered on the first photo after a reset, once for each fresh
        // application.
        if (MediaStoreImages.paths.isEmpty()) {
            Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY);
        }
        MediaStoreImages.paths.add(file.getPath());
        return file;
    }

    /** The media store as the device's gallery answers: the path of every image. */
    public static class MediaStoreImages extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row fills the requested columns in order, the path then "Camera". addRow throws
            // unless the projection has exactly two columns. Selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[] {path, "Camera"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
