/*
 * Shows one trip: launch passes the trip in the intent under "trip", and onCreate reads it back,
 * fills the title and the distance, duration and pace labels, and adds a TrackCanvas when the trip
 * has a track. drawTrack fits the track's latitude and longitude box into a pixel rectangle,
 * keeping its proportions, and draws each segment and the start and end dots. TrackCanvas calls it
 * for the screen, and Utils' map image sharer calls it for a PNG.
 */
package com.fennetia.milescalls.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Track;
import com.fennetia.milescalls.TrackUtils;
import com.fennetia.milescalls.Trip;

import java.util.List;

/**
 * Shows one trip's track with its distance, duration and pace. Stand-in for the map: the map SDK
 * can't be had here, so the track's points are drawn on a plain canvas.
 */
public class MapsView extends Activity {

    /** Opens the screen for the trip; its track is loaded first so that the screen gets it whole. */
    public static void launch(Activity activity, Trip trip) {
        trip.getTrack(activity);
        Intent intent = new Intent(activity, MapsView.class);
        intent.putExtra("trip", trip);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maps_view);
        MainView.applyBackgroundTheme(this, AppPreferences.getInstance(this).getBackground());

        // The key must match the one launch puts the trip under.
        Trip trip = getIntent().getParcelableExtra("trip");
        // With no context this relies on the track launch loaded before the trip was parceled.
        Track track = trip.getTrack(null);
        TrackUtils.TrackLabels labels = TrackUtils.createLabels(trip, this);
        ((TextView) findViewById(R.id.mapTitle)).setText(trip.getDescription());
        ((TextView) findViewById(R.id.mapDistance)).setText(labels.getDistance());
        ((TextView) findViewById(R.id.mapDuration)).setText(labels.getDuration());
        ((TextView) findViewById(R.id.mapPace)).setText(labels.getPace());
        // Without a track the labels still show, but the icon and canvas are left out.
        if (track != null) {
            ((ImageView) findViewById(R.id.mapIcon)).setImageBitmap(TrackUtils.decodeTrackIcon(track, this, false));
            ((ViewGroup) findViewById(R.id.mapFrame)).addView(new TrackCanvas(this, track));
        }
    }

    /**
     * Draws the track into area, north up, keeping its proportions (a degree of longitude shrinks
     * with the latitude), with a green dot at the start and a black one at the end.
     */
    public static void drawTrack(Canvas canvas, Track track, Rect area) {
        List<Location> points = track.getAllPoints();
        if (points.isEmpty()) return;
        // The bounds start at the opposite extremes, so the first point replaces all four.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Location p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        // At latitude 60 the cosine is 0.5, so one degree of longitude counts as half a degree of
        // latitude.
        double lonFactor = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The tiny floor keeps the scale finite when every point shares one longitude or latitude,
        // such as a single point.
        double spanX = Math.max((maxLon - minLon) * lonFactor, 1e-9);
        double spanY = Math.max(maxLat - minLat, 1e-9);
        // The smaller ratio makes both spans fit. For a 720 by 720 area, spanX 0.01 and spanY 0.02
        // give a scale of 36000, so the track is 360 by 720 pixels, and offsetX becomes left plus
        // 180 to centre it.
        double scale = Math.min(area.width() / spanX, area.height() / spanY);
        float offsetX = (float) (area.left + (area.width() - spanX * scale) / 2);
        float offsetY = (float) (area.top + (area.height() - spanY * scale) / 2);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.RED);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(6);
        // Each segment gets its own path, so gaps between segments are not bridged by a line.
        for (Track.TrackSegment segment : track.segments) {
            Path path = new Path();
            boolean first = true;
            for (Location p : segment.points) {
                float x = offsetX + (float) ((p.getLongitude() - minLon) * lonFactor * scale);
                // Screen y grows downward, so latitude is measured down from maxLat to keep north
                // at the top.
                float y = offsetY + (float) ((maxLat - p.getLatitude()) * scale);
                if (first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
            }
            canvas.drawPath(path, line);
        }

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dots use the first and last entries of getAllPoints.
        Location start = points.get(0);
        Location end = points.get(points.size() - 1);
        dot.setColor(Color.rgb(0, 160, 0));
        canvas.drawCircle(offsetX + (float) ((start.getLongitude() - minLon) * lonFactor * scale),
                offsetY + (float) ((maxLat - start.getLatitude()) * scale), 12, dot);
        dot.setColor(Color.BLACK);
        canvas.drawCircle(offsetX + (float) ((end.getLongitude() - minLon) * lonFactor * scale),
                offsetY + (float) ((maxLat - end.getLatitude()) * scale), 12, dot);
    }

    /** Shows the track with a margin around it. */
    static class TrackCanvas extends View {
        private final Track track;

        TrackCanvas(Context context, Track track) {
            super(context);
            this.track = track;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The margin is taken from the width alone and is used on all four sides.
            int margin = getWidth() / 16;
            drawTrack(canvas, track, new Rect(margin, margin, getWidth() - margin, getHeight() - margin));
        }
    }
}
