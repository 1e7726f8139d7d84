/*
 * Runs TrackListView on trips saved through TestSupport and checks its weekly groups, totals, row
 * details and context-menu actions: rename, delete, share as GPX, image or selfie, export, import
 * and show on map. Work the screen hands to Utils.runWithProgress is awaited by finishWork.
 * finishWork polls the main looper until no progress dialog shows, so most steps that start such
 * work are followed by it. Rows are found by expanding their group and mapping the child to a
 * visible view. Menus are walked by item title. Trip times are placed relative to the start of the
 * current week, so each trip lands in This week, Last week or Earlier whatever the test day.
 */
package com.fennetia.milescalls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.TestSupport;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.TripSaver;
import com.fennetia.milescalls.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackListViewTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Two segments of 10 and 5 minutes with a 10-minute gap between them; the metadata names the
     * track Lake and gives the type Bicycle, which the import test expects back as track index 3.
     */
    private static final String TWO_SEGMENTS = "<gpx><metadata><trackName>Lake</trackName><trackType>Bicycle</trackType></metadata><trk>"
            + "<trkseg><trkpt lat=\"47.0\" lon=\"8.0\"><time>2020-05-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"47.01\" lon=\"8.0\"><time>2020-05-01T10:10:00Z</time></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"47.02\" lon=\"8.0\"><time>2020-05-01T10:20:00Z</time></trkpt>"
            + "<trkpt lat=\"47.02\" lon=\"8.01\"><time>2020-05-01T10:25:00Z</time></trkpt></trkseg></trk></gpx>";

    private Application app;
    /**
     * Start of the current week in epoch milliseconds, the reference point for every trip time
     * below.
     */
    private long week;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted for the photo lookup and the file work the screen
        // does.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        week = Utils.startOfWeek().getTimeInMillis();
    }

    /** Lets the worker threads of Utils.runWithProgress end and their results reach the screen. */
    static void finishWork() {
        // Up to 400 rounds with a 50 ms poll each, about 20 seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            // Idling first delivers whatever is already posted, which may close the progress
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // When no progress dialog is showing, the work has ended and its results have reached
            // the screen.
            if (!(d instanceof ProgressDialog) || !d.isShowing()) return;
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
        }
        fail("work did not finish");
    }

    private static TrackListView start(Intent intent) {
        // Building starts the loading work, which is awaited before the list is read.
        TrackListView activity = Robolectric.buildActivity(TrackListView.class, intent).setup().get();
        finishWork();
        return activity;
    }

    private static ExpandableListView list(Activity a) {
        return a.findViewById(R.id.myListView);
    }

    private static View row(Activity a, int group, int child) {
        ExpandableListView list = list(a);
        // Expanding creates the child rows, and idling lets the list lay them out.
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes an index among the visible views, so the flat list position is turned
        // into one by subtracting the first visible position.
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the context menu's items (and submenu items) with these titles. */
    private static void choose(Activity a, int group, int child, String... titles) {
        View row = row(a, group, child);
        ExpandableListView list = list(a);
        // The row click opens the context menu as an AlertDialog.
        list.performItemClick(row, list.getPositionForView(row), 0);
        for (String title : titles) {
            // A click may open a submenu, which then becomes the latest dialog, so each following
            // title is looked up there; "Share" then "Share track as GPX" walks the menu and then
            // the submenu.
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListAdapter items = menu.getListView().getAdapter();
            int i = 0;
            while (!title.equals(String.valueOf(items.getItem(i)))) i++;
            // Clicks the first item whose text equals the title.
            shadowOf(menu).clickOnItem(i);
        }
    }

    /**
     * Clicks the given button of the latest dialog, then waits for the work it starts.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        finishWork();
    }

    private static String group(Activity a, int g) {
        // Each group label is the week's name followed by its distance in brackets.
        return (String) list(a).getExpandableListAdapter().getGroup(g);
    }

    private LinkedList<Trip> saved() {
        // Open bounds on both sides return every stored trip.
        return new TripSaver(app).getTracks(Pair.create((Long) null, (Long) null));
    }

    private static Intent sharedIntent(Activity a) {
        // Shares arrive as a chooser that wraps the ACTION_SEND intent; this checks both layers
        // and returns the inner one.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private File file(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void listGroupsTripsByWeekWithTotalsRowDetailsAndPhotoMark() throws Exception {
        // An hour-long 5000 m trip an hour into this week; below it, a 20000 m trip three days
        // before the week start and a 1000 m trip thirty days before it.
        TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TestSupport.saveTrip(app, "Ride", 3, week - 3 * DAY, week - 3 * DAY + HOUR, 20000);
        TestSupport.saveTrip(app, "Walk", 2, week - 30 * DAY, week - 30 * DAY + HOUR, 1000);
        // 100000 bytes, one minute into the morning run, which is enough to give that row the
        // photo mark.
        TestSupport.addPhoto(app.getCacheDir(), "IMG_1.jpg", 100000, week + HOUR + 60000);
        TrackListView a = start(new Intent());

        // 5000 m at 1609.344 m per mile gives 3.107 mi.
        assertEquals("This week (3.107 mi)", group(a, 0));
        assertEquals("Last week (12.427 mi)", group(a, 1));
        assertEquals("Earlier (0.621 mi)", group(a, 2));
        // All three trips together, 26000 m, give 16.156 mi.
        assertEquals("16.156 mi", text(a, R.id.total_dist_value));
        View run = row(a, 0, 0);
        assertEquals("Morning run", text(run, R.id.descriptionTxt));
        assertTrue(text(run, R.id.descriptionDate).startsWith("Date: "));
        assertTrue(text(run, R.id.descriptionTime).contains("–"));
        assertEquals("3.11 miles", text(run, R.id.descriptionKm));
        assertEquals("Duration: 1:00 h", text(run, R.id.descriptionDuration));
        // An hour over 3.107 mi is 19.31 minutes per mile, shown as 19:18.
        assertTrue(text(run, R.id.descriptionAvg).endsWith("19:18 min/mi"));
        assertEquals(View.VISIBLE, run.findViewById(R.id.imgRUNNING).getVisibility());
        assertEquals(View.VISIBLE, run.findViewById(R.id.img).getVisibility());
        View ride = row(a, 1, 0);
        assertEquals(View.VISIBLE, ride.findViewById(R.id.imgBICYCLE).getVisibility());
        // No photo falls within the ride, so its mark stays hidden.
        assertEquals(View.GONE, ride.findViewById(R.id.img).getVisibility());
    }

    @Test
    public void weekRangesMeetWithoutOverlapAndTheirTotalsAddUp() {
        Calendar lastWeek = Utils.startOfWeek();
        lastWeek.add(Calendar.DATE, -7);
        long last = lastWeek.getTimeInMillis();
        // This trip ends exactly at the start of this week.
        TestSupport.saveTrip(app, "Ends this Monday 0:00", 1, week - HOUR, week, 1000);
        TestSupport.saveTrip(app, "Ends last Monday 0:00", 1, last - HOUR, last, 2000);
        TestSupport.saveTrip(app, "Ends just before", 1, last - HOUR, last - 1, 4000);
        TrackListView a = start(new Intent());

        // One trip per group shows that a trip ending at a week's start belongs to that week, and
        // one ending a millisecond earlier belongs to the week before.
        for (int g = 0; g < 3; g++) {
            assertEquals(1, list(a).getExpandableListAdapter().getChildrenCount(g));
        }
        assertEquals("This week (0.621 mi)", group(a, 0));
        assertEquals("Last week (1.243 mi)", group(a, 1));
        assertEquals("Earlier (2.485 mi)", group(a, 2));
        // 1000 plus 2000 plus 4000 m is 7000 m, which is 4.350 mi.
        assertEquals("4.350 mi", text(a, R.id.total_dist_value));
    }

    @Test
    public void emptyListSaysSo() {
        start(new Intent());
        // With nothing saved, loading ends with this toast.
        assertEquals("No tracks yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setNameRenamesTheTrip() {
        long id = TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TrackListView a = start(new Intent());
        choose(a, 0, 0, "Set name");
        // The name dialog's view is the EditText itself.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Lake loop");
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Lake loop", text(row(a, 0, 0), R.id.descriptionTxt));
        // The new name is stored as well as shown.
        assertEquals("Lake loop", new TripSaver(app).getTrack(id).getDescription());
    }

    @Test
    public void deleteSelectedAndDeleteAllUpdateRowsTotalsAndResumeTrack() {
        long id = TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        long ride = TestSupport.saveTrip(app, "Ride", 3, week - 3 * DAY, week - 3 * DAY + HOUR, 20000);
        // Marks the morning run as the last tracked trip, so deleting it must reset that id to -1.
        AppPreferences.getInstance(app).setLastTrackId(id);
        TrackListView a = start(new Intent());

        choose(a, 0, 0, "Delete this track");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(a).getExpandableListAdapter().getChildrenCount(0));
        // The group stays in the list while its distance drops to zero.
        assertEquals("This week (0.000 mi)", group(a, 0));
        assertEquals("12.427 mi", text(a, R.id.total_dist_value));
        assertEquals(-1, AppPreferences.getInstance(app).getLastTrackId());
        assertEquals(1, saved().size());

        AppPreferences.getInstance(app).setLastTrackId(ride);
        // Group 0 is empty now, so "Delete all tracks" is reached from the ride's row in group 1.
        choose(a, 1, 0, "Delete all tracks");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(a).getExpandableListAdapter().getChildrenCount(1));
        assertEquals("0.000 mi", text(a, R.id.total_dist_value));
        assertEquals(-1, AppPreferences.getInstance(app).getLastTrackId());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void deleteEndsWhenTheListIsClosedMeanwhile() {
        long id = TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        AppPreferences.getInstance(app).setLastTrackId(id);
        ActivityController<TrackListView> controller = Robolectric.buildActivity(TrackListView.class, new Intent()).setup();
        finishWork();
        choose(controller.get(), 0, 0, "Delete this track");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is destroyed while the delete is still running, before finishWork could see
        // it end.
        controller.pause().stop().destroy();
        // Polls until the background delete has reset the last trip id, for at most 400 rounds.
        for (int i = 0; i < 400 && AppPreferences.getInstance(app).getLastTrackId() != -1; i++) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(-1, AppPreferences.getInstance(app).getLastTrackId());
        // The delete still completes even though the screen was closed.
        assertTrue(saved().isEmpty());
    }

    @Test
    public void shareAsGpxAndAsImageOfferTheirCachedFile() throws Exception {
        TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TrackListView a = start(new Intent());

        choose(a, 0, 0, "Share", "Share track as GPX");
        // Waits for the GPX file to be written before the share is read.
        finishWork();
        Uri gpx = sharedIntent(a).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI's last path segment names the file written to the cache folder.
        assertTrue(new File(app.getCacheDir(), gpx.getLastPathSegment()).exists());
        List<Location> points = TestSupport.gpxPoints(app.getContentResolver().openInputStream(gpx));
        assertEquals(2, points.size());
        // The second point is the end point that saveTrip gives every trip.
        assertEquals(48.01, points.get(1).getLatitude(), 1e-9);
        assertEquals(11.01, points.get(1).getLongitude(), 1e-9);

        choose(a, 0, 0, "Share", "Share track as image");
        finishWork();
        Intent send = sharedIntent(a);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image = decode(png);
        // The shared image is 800 pixels wide.
        assertEquals(800, image.getWidth());
        // The track runs corner to corner of its square, through the middle of it.
        assertEquals(Color.RED, image.getPixel(400, 560));
    }

    @Test
    public void selfieTakesAPhotoAndSharesItWithTheTripData() throws Exception {
        TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TrackListView a = start(new Intent());

        choose(a, 0, 0, "Share", "Selfie with track data");
        // The selfie option asks the camera to save its photo to the URI it supplies.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a white 1200 by 900 JPEG to that URI as the camera's result.
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK arrives with no data, because the photo already sits at the output URI.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        finishWork();

        Intent send = sharedIntent(a);
        assertEquals("image/jpeg", send.getType());
        Bitmap shared = decode(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared photo keeps its original width.
        assertEquals(1200, shared.getWidth());
        // The data sits on a dark band across the foot of the photo.
        assertTrue(Color.red(shared.getPixel(5, 895)) < 128);
        // The top of the photo stays white.
        assertTrue(Color.red(shared.getPixel(5, 5)) > 200);
    }

    @Test
    public void exportWritesThePickedDocumentAndImportReadsOneIntoANewTrip() throws Exception {
        TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TrackListView a = start(new Intent());

        choose(a, 0, 0, "Export track (GPX)");
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested file name ends in .gpx.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith(".gpx"));
        File exported = new File(app.getFilesDir(), "export.gpx");
        // The picked document is a plain file URI in the files folder.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        finishWork();
        assertEquals("Track saved", ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestSupport.gpxPoints(new FileInputStream(exported)).size());

        a.findViewById(R.id.down_icon).performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The import reads a freshly written file holding the two-segment track.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("lake.gpx", TWO_SEGMENTS))));
        finishWork();
        assertEquals("Track imported", ShadowToast.getTextOfLatestToast());
        // Its dates lie far in the past, so the imported trip lands in Earlier, group 2.
        Trip lake = (Trip) list(a).getExpandableListAdapter().getChild(2, 0);
        assertEquals("Lake", lake.getDescription());
        assertEquals(3, lake.getTrackIndex());
        float[] first = new float[1];
        float[] second = new float[1];
        Location.distanceBetween(47.0, 8.0, 47.01, 8.0, first);
        Location.distanceBetween(47.02, 8.0, 47.02, 8.01, second);
        // Only the length within each segment counts, not the jump between them, within 1 m.
        assertEquals(first[0] + second[0], lake.getDistance(), 1);
        // 10 plus 5 minutes; the 10-minute gap between the segments is left out.
        assertEquals(15 * 60000L, lake.getElapsedTime());

        choose(a, 0, 0, "Import track (GPX)");
        // The row menu's import entry opens the same document picker as the icon.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void gpxFromAnotherAppIsImportedOrOnlyViewed() throws Exception {
        // A content URI from the app's FileProvider, as another app would send it.
        Uri content = FileProvider.getUriForFile(app, "com.fennetia.milescalls.provider", file("lake.gpx", TWO_SEGMENTS));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content);
        // The URI is also attached as clip data, as senders commonly attach it.
        send.setClipData(ClipData.newRawUri("", content));
        ActivityController<TrackListView> controller = Robolectric.buildActivity(TrackListView.class, send).setup();
        finishWork();
        // On the dialog for an incoming file, the negative button imports the track.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Track imported", ShadowToast.getTextOfLatestToast());
        assertEquals("Lake", ((Trip) list(controller.get()).getExpandableListAdapter().getChild(2, 0)).getDescription());

        // newIntent delivers a second file to the screen that is already running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("other.gpx", TWO_SEGMENTS))));
        // The positive button only views the file: MapsView opens and the count of saved trips
        // stays at one.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent map = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MapsView.class.getName(), map.getComponent().getClassName());
        assertEquals(1, saved().size());
    }

    @Test
    public void fileWithoutDotOrNotGpxOrWithoutPointsGivesTheErrorToast() throws Exception {
        // A .txt name, a GPX file with no dot in its name, and a GPX file with no points; each
        // must fail to import.
        String[][] files = {{"notes.txt", "just some notes"}, {"lake", TWO_SEGMENTS}, {"empty.gpx", "<gpx><trk></trk></gpx>"}};
        for (String[] f : files) {
            start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(f[0], f[1]))));
            // Clears earlier toasts, such as the empty-list one, so only the import's toast is
            // read.
            ShadowToast.reset();
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
            assertTrue(saved().isEmpty());
        }
    }

    @Test
    public void showInMapOpensTheTrackWithItsLabelsAndIcon() {
        TestSupport.saveTrip(app, "Morning run", 1, week + HOUR, week + 2 * HOUR, 5000);
        TrackListView a = start(new Intent());
        choose(a, 0, 0, "Show on map");
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The intent goes through a Parcel and back, so only extras that survive parceling reach
        // MapsView.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MapsView map = Robolectric.buildActivity(MapsView.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();

        assertEquals("Morning run", text(map, R.id.mapTitle));
        // 3.107 mi shown to one decimal place.
        assertEquals("3.1 mi", text(map, R.id.mapDistance));
        assertEquals("1:00 h", text(map, R.id.mapDuration));
        assertEquals("19:18 min/mi", text(map, R.id.mapPace));
        assertTrue(((ImageView) map.findViewById(R.id.mapIcon)).getDrawable().getIntrinsicWidth() > 0);
        View track = ((ViewGroup) map.findViewById(R.id.mapFrame)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(track.getWidth(), track.getHeight(), Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(drawn));
        // The track runs corner to corner, through the centre of the view.
        assertEquals(Color.RED, drawn.getPixel(track.getWidth() / 2, track.getHeight() / 2));
    }
}
