/*
 * Holds a recorded route as a list of segments of Location points plus one flat list of every
 * point, and converts it to and from JSON, GPX text and Parcels. Live points enter through
 * appendPoint, which rewrites their times from the elapsed clock, adds them to the last segment
 * and accumulates totalTime. Distance, duration and backward lookups read the segments, and
 * startNewSegment opens a fresh one. The nested codec converts single points, and hasAccuracy
 * decides whether accuracy and the extra GPX extensions are written.
 */
package com.fennetia.milescalls;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Track implements Parcelable
{
    private static final NumberFormat numberFormat = DecimalFormat.getInstance();
    static
    {
        numberFormat.setMinimumFractionDigits(20);
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    /**
     * A GPX track segment holding its points.
     */
    public static class TrackSegment implements Parcelable
    {
        /**
         * Converts single points between Location, JSON objects, GPX trkpt text and ISO-style
         * timestamps.
         */
        private static class TrackPointCodec
        {
            /**
             * The Z pattern writes the offset as +hhmm in the default time zone, so for four-digit
             * years the output is 24 characters: 19 for date and time and 5 for the offset.
             */
            static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

            /**
             * Undoes formatTimestamp: in a 25-character string the offset reads +hh:mm with its
             * colon at index 22, and removing it gives the +hhmm form the format parses; strings
             * of other lengths pass through unchanged.
             */
            private static String
            stripTimezoneColon(String s) {
				if (s != null && s.length() == 25 && s.charAt(22) == ':')
				    return s.substring(0, 22) + s.substring(23);
                return s;
			}

			/**
			 * The keys latitude, longitude, timestamp and altitude are required, and a missing one
			 * throws JSONException; accuracy is optional. hasAcc is an out flag of exactly one
			 * element that is set true when a point has accuracy and never reset, so after a loop
			 * it tells whether any point carried one.
			 */
			static Location locationFromJson(JSONObject json, boolean[] hasAcc)
                throws JSONException
            {
                Location loc = new Location("");
                loc.setLatitude(json.getDouble("latitude"));
                loc.setLongitude(json.getDouble("longitude"));
                loc.setTime(json.getLong("timestamp"));
                loc.setAltitude(json.getDouble("altitude"));
                if (json.has("accuracy")) {
                	loc.setAccuracy((float)json.getDouble("accuracy"));
                	if (hasAcc != null && hasAcc.length == 1)
                		hasAcc[0] = true;
                }
                return loc;
            }

			private static String
			replaceZuluOffset(String s) {
				// Only a Z at the very end is replaced, so the format's offset pattern can read it
				// as +0000.
				return s.replaceAll("Z$", "+0000");
			}

			/**
			 * The point block is indented six spaces to sit inside a four-space trkseg; with
			 * withAcc each extra value gets its own extensions element in the gpxmc namespace.
			 */
			static String
			toGpxPoint(Location point, boolean withAcc)
			{
				String ind = indent(6);
				StringBuilder sb = new StringBuilder();
				Date d = new Date(point.getTime());
				String tstamp = formatTimestamp(d);
				appendLine(sb, ind + "<trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">");
				appendLine(sb, ind + "  <time>" + tstamp  + "</time>");
				appendLine(sb, ind + "  <ele>" + point.getAltitude() + "</ele>");
				if (withAcc) {
					appendLine(sb, ind + "  <extensions><gpxmc:acc>" + point.getAccuracy() + "</gpxmc:acc></extensions>");
					appendLine(sb, ind + "  <extensions><gpxmc:bear>" + point.getBearing() + "</gpxmc:bear></extensions>");
					appendLine(sb, ind + "  <extensions><gpxmc:speed>" + point.getSpeed() + "</gpxmc:speed></extensions>");
					appendLine(sb, ind + "  <extensions><gpxmc:prov>" + point.getProvider() + "</gpxmc:prov></extensions>");
					appendLine(sb, ind + "  <extensions><gpxmc:nanoT>" + point.getElapsedRealtimeNanos() + "</gpxmc:nanoT></extensions>");
				}
				appendLine(sb, ind + "</trkpt>");
				return sb.toString();
			}

	        /**
	         * Writes the same keys locationFromJson reads; accuracy is added only with withAcc, so
	         * a track saved without it reads back with hasAccuracy false.
	         */
	        static JSONObject
			locationToJson(Location loc, boolean withAcc) throws JSONException {
				JSONObject obj = new JSONObject()
				    .put("latitude", loc.getLatitude())
				    .put("longitude", loc.getLongitude())
				    .put("timestamp", loc.getTime())
				    .put("altitude", loc.getAltitude())
				;
				if (withAcc) {
					obj.put("accuracy", loc.getAccuracy());
				}
				return obj;
			}

			private static String formatTimestamp(Date d)
			{
				StringBuilder sb = new StringBuilder(isoFormat.format(d));
				// turn the offset "+hhmm" into "+hh:mm"
				sb.insert(22, ':');

				return sb.toString();
			}

			static Date 
			parseTimestamp(String timestamp) throws ParseException
			{
				// accept a trailing "Z" as "+0000" and an offset written as "+hh:mm"
				timestamp = replaceZuluOffset(timestamp);
				timestamp = stripTimezoneColon(timestamp);
				return isoFormat.parse(timestamp);
			}
        }

        /**
         * Public and mutable; set to null only when unparcelled from a record whose flag byte is
         * not 0x01.
         */
        public CopyOnWriteArrayList<Location> points = new CopyOnWriteArrayList<>();

        TrackSegment() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        JSONArray
        toJson(boolean withAcc) {
        	// A point that fails to convert is skipped, so the array can be shorter than points.
        	List<JSONObject> lst = new LinkedList<>();
	        for (Location p : this.points) {
	            try {
		        	JSONObject obj = TrackPointCodec.locationToJson(p, withAcc);
		        	lst.add(obj);
				} catch (JSONException e) {
	            	// ignore
				}
	        }
	        return new JSONArray(lst);
        }

		static TrackSegment
		fromJson(JSONArray jlst, boolean[] hasAccuracy) throws JSONException {
	        TrackSegment s = new TrackSegment();
	        int len = jlst.length();
	        for (int i = 0; i < len; i++) {
	            // Each entry must be a JSON object, since another type fails the cast, and the
	            // first bad point ends the whole read with an exception.
	            JSONObject jP = (JSONObject)jlst.get(i);
	            Location p = TrackPointCodec.locationFromJson(jP, hasAccuracy);
	            s.points.add(p);
	        }
	        return s;
		}

		String
		toGpxSegment(boolean withAcc)
		{
			// An empty segment yields no trkseg element at all.
			if (points.isEmpty())
				return "";
			String ind = indent(4);
			StringBuilder sb = new StringBuilder();
			appendLine(sb, ind + "<trkseg>");
            for (Location p : points)
                appendLine(sb, TrackPointCodec.toGpxPoint(p, withAcc));
			appendLine(sb, ind + "</trkseg>");
			return sb.toString();
		}


		TrackSegment(Parcel in) {
            // The flag byte mirrors writeToParcel: 0x01 means a list follows, and any other value
            // leaves points null.
            if (in.readByte() == 0x01) {
                points = new CopyOnWriteArrayList<>();
                in.readList(points, Location.class.getClassLoader());
            } else {
                points = null;
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (points == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(points);
            }
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<TrackSegment> CREATOR = new Parcelable.Creator<TrackSegment>() {
            @Override
            public TrackSegment createFromParcel(Parcel in) {
                return new TrackSegment(in);
            }

            @Override
            public TrackSegment[] newArray(int size) {
                return new TrackSegment[size];
            }
        };
    }

    /**
     * Every point in the order added, across all segments; it holds the same Location objects as
     * the segments.
     */
    private ArrayList<Location> allPoints = new ArrayList<>();
    public ArrayList<TrackSegment> segments = new ArrayList<>();
    String trackName;
    /**
     * The activity type, like hiking or bicycling.
     */
    @SuppressWarnings("unused")
	int trackType;
    /**
     * Chooses whether accuracy goes into JSON and whether the extension elements go into GPX.
     */
    private boolean hasAccuracy = false;

    /**
     * Prefers the elapsed clock when both points have it and otherwise takes the absolute gap of
     * wall times, so the result is never negative.
     */
    private long
	timeBetween(Location a, Location b) {
    	long timeDiff = 0;
        if (a.getElapsedRealtimeNanos() != 0 && b.getElapsedRealtimeNanos() != 0)
        	timeDiff = TrackUtils.elapsedMillisBetween(b, a);
        else
        	timeDiff = Math.abs(b.getTime() - a.getTime());
        return timeDiff;
    }

    /**
     * Sum of gaps between consecutive points passed to appendPoint, including gaps across a new
     * segment; parsing and JSON loading leave it at 0.
     */
    long totalTime = 0;
    private static void appendLine(StringBuilder sb, final String line)
    {
        sb.append(line);
        sb.append("\r\n");
    }

    /**
     * Creates and adds the first segment when none exists, so even the read-only helpers below
     * that call it can add a segment to an empty track.
     */
    private TrackSegment
	currentSegment()
    {
        TrackSegment s;
        if (segments.isEmpty()) {
            s = new TrackSegment();
            segments.add(s);
        } else {
            s = segments.get(segments.size()-1);
        }
        return s;
    }

	/**
	 * Null until a point with an elapsed clock arrives; written to the Parcel so a restored track
	 * maps later points with the same offset.
	 */
	private Long timeOffset = null;

	private void
	applyTimeOffset(Location loc) {
		// Points without an elapsed clock, such as those loaded from the database, keep their time.
		if (loc == null || loc.getElapsedRealtimeNanos() == 0)
			return;
		if (timeOffset == null) {
			// The offset is fixed once from the first point with an elapsed clock, mapping elapsed
			// time to wall time; later points get times from their elapsed clock, so wall-clock
			// jumps don't reorder them.
			timeOffset = System.currentTimeMillis() - TrackUtils.nanosToMillis(loc.getElapsedRealtimeNanos());
		}
		// Example: with an offset of 1000 ms, a point whose elapsed clock reads 5000000000 ns gets
		// time 5000 + 1000 = 6000 ms.
		loc.setTime(TrackUtils.nanosToMillis(loc.getElapsedRealtimeNanos()) + timeOffset);
	}

	void
	appendPoint(Location l, Location last) {
		// last is adjusted before l, so on the very first call the earlier point fixes the offset.
		applyTimeOffset(last);
		applyTimeOffset(l);
		TrackSegment currentSegment = currentSegment();
		// When the current segment is empty, last is copied in first so the new segment begins at
		// the previous fix; the gap from last to l is added to totalTime either way.
		if (last != null) {
			if (currentSegment.points.isEmpty()) {
				currentSegment.points.add(last);
				allPoints.add(last);
			}
			totalTime += timeBetween(last, l);
		}
		currentSegment.points.add(l);
		allPoints.add(l);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Sums Location.distanceTo in metres between neighbours inside each segment; the stretch from
	 * one segment's end to the next segment's start is not counted.
	 */
	float
	computeDistance()
    {
        float dist = 0;
        for (TrackSegment s : segments) {
            CopyOnWriteArrayList<Location> points = s.points;
            for (int i = 1; i < points.size(); i++) {
                Location prev = points.get(i-1);
                Location curr = points.get(i);
                dist += prev.distanceTo(curr);
            }
        }
        return dist;
    }

	/**
	 * Adds the first-to-last time of each segment that has at least two points, so breaks between
	 * segments are left out. For example, segments of 10 and 5 minutes with a 30-minute pause
	 * between them give 15 minutes.
	 */
	long
	computeDuration() {
        long totalDuration = 0;
        for (TrackSegment s : segments) {
            CopyOnWriteArrayList<Location> points = s.points;
            if (points.size() > 1) {
                Location last = points.get(points.size()-1);
                Location first = points.get(0);
                long diff = timeBetween(first, last);
                totalDuration += diff;
            }
        }
        return totalDuration;
    }

    /**
     * Looks only at the current segment, not at the whole track.
     */
    boolean containsPoint(Location l) {
        return currentSegment().points.contains(l);
    }

    boolean
	isCurrentSegmentEmpty()
    {
        return currentSegment().points.isEmpty();
    }

    long
	getTotalTime() {
        return totalTime;
    }

    /**
     * Returns null for an empty current segment; the null check also covers a segment unparcelled
     * without a list.
     */
    Location lastLocation() {
        TrackSegment s = currentSegment();
        CopyOnWriteArrayList<Location> points = s.points;
        if (points == null || points.size() == 0) return null;
        return points.get(points.size()-1);
    }

    Location
	findLocationBefore(long distanceToEnd)
    {
        TrackSegment s = currentSegment();
        CopyOnWriteArrayList<Location> points = s.points;
        if (points.size() < 2) return null;
        float dist = 0;
        // Walks back from the end adding leg lengths and returns the point where the sum first
        // reaches the parameter, in metres. Returns null if the segment is shorter.
        for (int i = points.size()-1; i >= 1; i--) {
            Location curr = points.get(i);
            Location prev = points.get(i-1);
            dist += curr.distanceTo(prev);
            // Example: legs of 40 m and then 30 m back from the end, with distanceToEnd 50, sum to
            // 40 (too short) and then 70, so the point two before the last is returned;
            // distanceToEnd 0 returns the point just before the last.
            if (dist >= distanceToEnd) {
                return prev;
            }
        }
        return null;
    }

    public List<Location> getAllPoints() {
        return allPoints;
    }

    public boolean hasNoSegments() {
        return segments.isEmpty();
    }

    /**
     * A segment is added only when the last one has points, so repeated calls leave at most one
     * empty segment at the end.
     */
    void
    startNewSegment() {
        if (segments.isEmpty() || !segments.get(segments.size()-1).points.isEmpty())
            segments.add(new TrackSegment());
    }

    public Track() {
    }

    Track(boolean hasAccuracy) {
    	this.hasAccuracy = hasAccuracy;
    }

	/**
	 * Widths 2, 4 and 6 come from fixed strings; any other width builds a string of that many
	 * spaces.
	 */
	private static String indent(int width)
    {
		switch (width) {
			case 2 : return "  ";
			case 4 : return "    ";
			case 6 : return "      ";
			default:
				break;
		}
		StringBuilder sb = new StringBuilder(width);
        for (int i = 0; i < width; i++) sb.append(" ");
        return sb.toString();
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them: accuracy byte, name, type, then
	 * the flag-guarded segments, points and offset. Changing one side without the other breaks
	 * unparcelling.
	 */
	private Track(Parcel in) {
    	timeOffset = null;
    	hasAccuracy = in.readByte() != 0;
        trackName = in.readString();
        trackType = in.readInt();
        if (in.readByte() == 0x01) {
            segments = new ArrayList<>();
            in.readList(segments, TrackSegment.class.getClassLoader());
        } else {
            segments = null;
        }
        if (in.readByte() == 0x01) {
            allPoints = new ArrayList<>();
            in.readList(allPoints, Location.class.getClassLoader());
        } else {
            allPoints = null;
        }
        if (in.readByte() == 0) {
            timeOffset = null;
        } else {
            timeOffset = in.readLong();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeByte((byte)(this.hasAccuracy ? 1 : 0));
        dest.writeString(trackName);
        dest.writeInt(trackType);
        if (segments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(segments);
        }
        if (allPoints == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(allPoints);
        }
        if (timeOffset == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(timeOffset);
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Produces an array of arrays, one per segment, with the accuracy key governed by the
     * track-wide hasAccuracy.
     */
    JSONArray
    toJsonArray() {
    	List<JSONArray> lst = new LinkedList<>();
    	for (TrackSegment ts : segments) {
    		lst.add(ts.toJson(hasAccuracy));
    	}
    	return new JSONArray(lst);
    }

	String
	toGpxString()
    {
        StringBuilder sb = new StringBuilder();
        for (TrackSegment ts : segments)
        {
            appendLine(sb, ts.toGpxSegment(hasAccuracy));
        }
        return buildGpxDocument(sb);
    }

    /**
     * Wraps the segment text in a GPX 1.1 root that declares the default GPX namespace and the
     * gpxmc prefix. The track name and the activity name go into metadata, and all segments go
     * inside one trk element.
     */
    private String
	buildGpxDocument(StringBuilder sb)
    {
       StringBuilder doc = new StringBuilder();
       final String ind = indent(2);
       appendLine(doc, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
       appendLine(doc, "<gpx version=\"1.1\"");
       appendLine(doc, "\t    creator=\"MilesCalls\"");
       appendLine(doc, "\t    xmlns:gpxmc=\"http://www.vendor.example/xmlschemas/GpxExtensions/v0\"");
       appendLine(doc, "\t    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
       appendLine(doc, "\t    xmlns=\"http://www.topografix.com/GPX/1/1\"");
       appendLine(doc, "\t    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
       appendLine(doc, ind + "<metadata>");
       // The track name is escaped for XML before insertion.
       appendLine(doc, ind + "    <gpxmc:trackName>" + (trackName != null ? TextUtils.htmlEncode(trackName) : "") + "</gpxmc:trackName>");
       appendLine(doc, ind + "    <gpxmc:trackType>" + ActivityTypes.getActivityName(trackType) + "</gpxmc:trackType>");
       appendLine(doc, ind + "</metadata>");
       appendLine(doc, ind + "<trk>");
       doc.append(sb);
       appendLine(doc, ind + "</trk>");
       appendLine(doc, "</gpx>");
       return doc.toString();
    }

	/**
	 * Builds a track from GPX with a pull parser. Element text is gathered from TEXT events since
	 * the last start tag, trimmed when the end tag arrives and applied to the current point,
	 * segment or track. Namespace awareness makes getName return local names, so gpxmc:trackName,
	 * gpxmc:acc and gpxmc:nanoT match as trackName, acc and nanoT.
	 */
	static Track parseGpx(InputStream is) throws IOException, XmlPullParserException {
	    Track track = new Track();
		XmlPullParserFactory pullParserFactory;
		
        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new InputStreamReader(is));
        int eventType = parser.getEventType();
        Location loc = null;
        TrackSegment seg = null;
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                 String elName = parser.getName();
                 switch (elName) {
                 case "trkpt" :
                	 loc = new Location("");
                	 loc.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                	 loc.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                	 break;
                 case "trkseg" :
                	 seg = new TrackSegment();
                	 break;
                 }
                 text = ""; // reset it
            } else if (eventType == XmlPullParser.END_TAG)
            {
            	text = text.trim();
                String elName = parser.getName();
                
                switch (elName) {
                case "trackName" :
                	track.trackName = text;
                	break;
                case "trackType" :
                	// The activity name written by buildGpxDocument is turned back into its index.
                	track.trackType = ActivityTypes.indexOfActivity(text);
                	break;
                case "time" :
                	if (loc != null) {
                		Date d;
                		try {
                			d = TrackSegment.TrackPointCodec.parseTimestamp(text);
                		} catch (Exception ex) {
                			// An unreadable time falls back to the current time instead of failing
                			// the parse.
                			d = new Date();
                		}
						loc.setTime(d.getTime());
					}
                	break;
                case "ele" :
                	if (loc != null) {
                		try {
                		loc.setAltitude(Double.parseDouble(text));
                		} catch (Exception ex) {
                			
                		}
                	}
                	break;
                case "trkpt" :
                	// A trkpt end adds the point to the segment opened by the latest trkseg start.
                	seg.points.add(loc);
                	loc = null;
                	break;
                case "trkseg" :
                	// Points join allPoints only when their segment closes.
                	track.allPoints.addAll(seg.points);
                	track.segments.add(seg);
                	break;
                // Of the extension values only acc and nanoT are read back, while bear, speed and
                // prov are skipped. hasAccuracy is not set here, so a parsed track writes without
                // accuracy.
                case "acc" :
                	if (loc != null)
                		loc.setAccuracy(Float.parseFloat(text));
                	break;
                case "nanoT" :
        			if (loc != null)
        				loc.setElapsedRealtimeNanos(Long.parseLong(text));
                	break;
                }
            } else if (eventType == XmlPullParser.TEXT)
            {
            	text += parser.getText();
            }
            eventType = parser.next();
        }
        if (track.trackType == 0)
        	track.trackType = 2; // default to hiking
        return track;
	}

	/**
	 * Reads an array of segment arrays, and each entry must itself be a JSON array. hasAccuracy
	 * reflects only the first segment, because the shared flag is copied at index 0 and is not
	 * copied again for later segments.
	 */
	static Track fromJson(JSONArray jlst, boolean firstSegmentOnly) throws JSONException {
        Track track = new Track();
        int len = jlst.length();
        boolean[] hasAcc = new boolean[1];
        for (int i = 0; i < len; i++) {
            JSONArray jS = (JSONArray)jlst.get(i);
            TrackSegment s = TrackSegment.fromJson(jS, hasAcc);
        	track.allPoints.addAll(s.points);
        	track.segments.add(s);
    		if (i == 0)
    			track.hasAccuracy = hasAcc[0];
            // With firstSegmentOnly set only the first array entry is read.
            if (firstSegmentOnly)
            	break;
        }
        return track;
    }
}
