/*
 * Matches photos from the device media store to recorded movement by file modification time.
 * findImagesBetween queries the media store through queryImages, keeps only files that
 * TimeRangeImageFilter accepts, and sorts them oldest first. matchPhotos walks that sorted list
 * against the track points, and tagPhotos walks it against a list of trips. On API 23 and up, both
 * public methods return early unless read storage permission is granted, and both widen the
 * searched window by one minute on each side.
 */
package com.fennetia.milescalls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.collection.LongSparseArray;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PhotoMatcher
{
    /**
     * Accepts a file whose modification time lies in the inclusive range [startTime, endTime],
     * whose size is at least 100000 bytes, and whose lowercased name ends with one of
     * IMAGE_EXTENSIONS; a directory passes unless its name contains thumbnail.
     */
    private static class TimeRangeImageFilter implements FileFilter
    {
        private final long startTime;
        private final long endTime;
        TimeRangeImageFilter(long start, long end) {
            startTime = start;
            endTime = end;
        }
        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) return !f.getName().toLowerCase().contains("thumbnail");
            long modif = f.lastModified();
            if (modif >= startTime && modif <= endTime) {
                // min size threshold
                if (f.length() < 100000) return false;
                // recognized extension
                for(String ext : IMAGE_EXTENSIONS) {
                    if (f.getName().toLowerCase().endsWith(ext)) return true;
                }
                return false;
            }
            return false;
        }
    }

    private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif"};

    /**
     * Reads the DATA path of every external image row and skips null paths and paths containing
     * whatsapp or instagram in any letter case; a null cursor yields an empty list.
     */
    private static LinkedList<File> queryImages(Context context, FileFilter filter) {
        LinkedList<File> result = new LinkedList<>();

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,};
        Cursor imagesCursor = context.getContentResolver().query(images, projection, null, null, null);
        if (imagesCursor != null) {
            int imagePathColumn = imagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (imagesCursor.moveToNext()) {
                String imagePath = imagesCursor.getString(imagePathColumn);
                if (imagePath == null) continue;
                String imageLower = imagePath.toLowerCase();
                if (imageLower.contains("whatsapp") || imageLower.contains("instagram")) continue;
                File f = new File(imagePath);
                if (filter.accept(f)) result.add(f);
            }
            imagesCursor.close();
        }
        return result;
    }

    /** Returns a list of milestone(trackpoint) - matched photos
     *
     * @param context
     * @param track
     * @return a Map that associates timestamp of trackpoint & matching photos
     */
    public static LongSparseArray<ArrayList<File>> matchPhotos(Context context, Track track) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return null;

        List<Location> trackPoints = track.getAllPoints();
        // Returns null rather than an empty map when there are no points, and again below when no
        // image falls in the window.
        if (trackPoints == null || trackPoints.isEmpty()) return null;

        // scan photos by timestamp of track

        // allow a time offset around the track
        final long offset = 60 * 1000l;
        LinkedList<File> tripImages = findImagesBetween(context, trackPoints.get(0).getTime() - offset,
                trackPoints.get(trackPoints.size() - 1).getTime() + offset);

        if (tripImages.isEmpty()) return null;

            LongSparseArray<ArrayList<File>> result = new LongSparseArray<>();
            // pt is shared by all files and only moves forward, so this loop relies on tripImages
            // being sorted by time.
            int pt = 0;
            for (File file : tripImages) {
                // reconstruct the mapping
                for (; pt < trackPoints.size(); ++pt) {
                    long ptTime = trackPoints.get(pt).getTime();
                    // Each point owns the window from the midpoint with its previous point,
                    // exclusive, to the midpoint with its next point, inclusive, and the first and
                    // last points extend by offset instead; with points at 0, 10000 and 30000 ms,
                    // point 1 owns (5000, 20000], so a photo modified at 12000 is filed under key
                    // 10000.
                    long lowBound = pt == 0 ? ptTime - offset : (trackPoints.get(pt - 1).getTime() + ptTime) / 2;
                    long highBound = pt == trackPoints.size() - 1 ? ptTime + offset : (trackPoints.get(pt + 1).getTime() + ptTime) / 2;
                    // check if within bounds:
                    if (file.lastModified() <= highBound && file.lastModified() > lowBound) {
                        // Results are keyed by point time, so points with equal times share one
                        // list.
                        ArrayList<File> list = result.get(ptTime);
                        if (list == null) list = new ArrayList<>();
                        list.add(file);
                        result.put(ptTime, list);
                        break;
                    }
                }
            }
            return result;
    }

    private static LinkedList<File> findImagesBetween(Context context, long start, long end) {
        TimeRangeImageFilter filter = new TimeRangeImageFilter(start, end);
        LinkedList<File> tripImages = queryImages(context, filter);
        // Sorts oldest first; both matching loops depend on this order.
        Collections.sort(tripImages, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        return tripImages;
    }

    /**
     * Expects journal ordered newest first: the window runs from the start of the last trip to the
     * reference time of the first.
     */
    public static void tagPhotos(List<Trip> journal, Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return;

        if (journal == null || journal.isEmpty()) return;

        // allow a time offset around the trips
        final long offset = 60 * 1000l;
        LinkedList<File> tripImages = findImagesBetween(context, journal.get(journal.size() - 1).getStartTime() - offset,
                journal.get(0).getReferenceTime() + offset);

        // Map each image to a trip
        int j = journal.size() - 1;
        for(File file : tripImages) {
            for (; j >= 0; --j) {
                Trip trip = journal.get(j);
                if (file.lastModified() <= trip.getReferenceTime() &&
                      file.lastModified() >= trip.getStartTime()) {
                    trip.stop();
                    break;
                }
                if (file.lastModified() < trip.getStartTime()) break;
            }
            // reached end of journal. we can't get trips anymore
            if (j == -1) break;
        }
    }
}
