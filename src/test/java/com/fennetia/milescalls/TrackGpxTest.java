/*
 * Round-trips a Track through its own GPX writer and parser, reads GPX written elsewhere, and
 * checks that a point outside any segment is refused. The fix helper derives both the wall-clock
 * time and the elapsed-realtime value from one seconds figure. That lets the written and parsed
 * points be compared field by field.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackGpxTest {

    static Location fix(double lat, double lon, long seconds, float accuracy) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        // Seconds are scaled to nanoseconds here and to milliseconds below: 100 s gives
        // 100000000000 ns and 100000 ms.
        loc.setElapsedRealtimeNanos(seconds * 1000000000L);
        loc.setTime(seconds * 1000L);
        return loc;
    }

    private static Track parse(String gpx) throws Exception {
        return Track.parseGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void gpxWrittenByTrackReadsBackWithItsPointsNameAndType() throws Exception {
        Track track = new Track(true);
        // The quotes, angle brackets and ampersand must be escaped on writing and restored on
        // reading, or the name would not come back unchanged.
        track.trackName = "Run <fast> & \"far\"";
        track.trackType = 1;
        track.appendPoint(fix(48.0, 11.0, 100, 5), null);
        // Each later point is appended together with the current last location; the first point
        // has none, so it gets null.
        track.appendPoint(fix(48.001, 11.0, 130, 6), track.lastLocation());
        // Starting a new segment here is what gives the two segments expected after reading back.
        track.startNewSegment();
        track.appendPoint(fix(48.002, 11.001, 200, 7), track.lastLocation());

        Track back = parse(track.toGpxString());

        assertEquals("Run <fast> & \"far\"", back.trackName);
        assertEquals(1, back.trackType);
        assertEquals(2, back.segments.size());
        List<Location> points = back.getAllPoints();
        assertEquals(track.getAllPoints().size(), points.size());
        for (int i = 0; i < points.size(); i++) {
            Location want = track.getAllPoints().get(i);
            Location got = points.get(i);
            assertEquals(want.getLatitude(), got.getLatitude(), 1e-9);
            assertEquals(want.getLongitude(), got.getLongitude(), 1e-9);
            assertEquals(want.getAccuracy(), got.getAccuracy(), 1e-6);
            assertEquals(want.getElapsedRealtimeNanos(), got.getElapsedRealtimeNanos());
            // Wall times are compared only to the whole second, while elapsed nanoseconds above
            // must match exactly.
            assertEquals(want.getTime() / 1000, got.getTime() / 1000);
        }
        // The distance summed over the parsed points must match the original's within a
        // centimetre.
        assertEquals(track.computeDistance(), back.computeDistance(), 0.01);
    }

    @Test
    public void foreignGpxWithZuluTimesAndNoTypeIsHiking() throws Exception {
        Track back = parse("<gpx><trk><trkseg>"
                + "<trkpt lat=\"1.0\" lon=\"2.0\"><time>2020-01-01T10:00:00Z</time><ele>12.5</ele></trkpt>"
                + "<trkpt lat=\"1.001\" lon=\"2.0\"><time>2020-01-01T10:01:00+01:00</time></trkpt>"
                + "</trkseg></trk></gpx>");
        // With no type anywhere in the file, the parsed track gets type 2.
        assertEquals(2, back.trackType);
        // The first time is 10:00 UTC, in epoch milliseconds.
        assertEquals(1577872800000L, back.getAllPoints().get(0).getTime());
        // 10:01 at +01:00 is 09:01 UTC, 59 minutes before the first point: 1577872800000 minus
        // 3540000 gives this value.
        assertEquals(1577869260000L, back.getAllPoints().get(1).getTime());
        // The ele element becomes the point's altitude.
        assertEquals(12.5, back.getAllPoints().get(0).getAltitude(), 0);
    }

    @Test
    public void pointOutsideASegmentIsRefused() {
        boolean failed = false;
        try {
            // The trkpt sits directly under trk with no trkseg around it, so parsing must throw.
            parse("<gpx><trk><trkpt lat=\"1\" lon=\"2\"></trkpt></trk></gpx>");
        } catch (Exception e) {
            failed = true;
        }
        assertTrue(failed);
    }
}
