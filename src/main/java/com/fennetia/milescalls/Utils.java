package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetia.milescalls.activities.MapsView;
import com.fennetia.milescalls.activities.ShowMileageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the tracking service: background work with a progress dialog,
 * confirm dialogs, unit formatting, HTML text, notifications and sharing of generated files.
 * Distances given to the format methods are already in the user's unit (1 = km, other = miles);
 * speeds are in metres per second.
 */
public class Utils {

    /** A step run later, e.g. after a dialog or on a worker thread. */
    public abstract static class Action {
        /** Set by setDismissAfter: whether the dialog this action follows was accepted. */
        protected boolean dismissAfter = false;

        /**
         * Runs once, on whatever thread the caller invokes it from; runWithProgress calls work on
         * a worker thread and done on the main thread.
         */
        public abstract void invoke();

        public Action setDismissAfter(boolean dismissAfter) {
            this.dismissAfter = dismissAfter;
            return this;
        }
    }

    /** Receives the target of a link tapped in text set by setHtmlTextWithLinks. */
    public interface LinkHandler {
        void onLink(String link);
    }

    /** A notification button: it opens the notification's screen with this id as its action. */
    public static class NotificationAction {
        final int id;
        final int icon;
        final int title;

        public NotificationAction(int id, int icon, int title) {
            this.id = id;
            this.icon = icon;
            this.title = title;
        }
    }

    /** Channel of the tracking notifications; GPSTracker.prepare creates it. */
    static final String NOTIFICATION_CHANNEL = "tracking";
    /** GPSTracker's foreground notification id, so every update replaces that notification. */
    static final int NOTIFICATION_ID = 42;
    /**
     * This key is shared by openActivity, which writes it, and notificationActionOf, which reads
     * it, so both must use the same key.
     */
    private static final String EXTRA_NOTIFICATION_ACTION = "notificationAction";
    /**
     * Each shared file's URI is this prefix followed by the bare file name written into the cache
     * folder.
     */
    private static final String PROVIDER_URI = "content://fennetia.milescalls.gmailattach.provider/";
    /**
     * This is 86,400,000 ms. The 24L keeps the product in long arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Runs work on a worker thread, then done on the main thread. While the work runs, an
     * Activity context shows a progress dialog.
     */
    public static void runWithProgress(final Context context, final Action work, final Action done) {
        final ProgressDialog dialog;
        // Only a live Activity gets a dialog. Any other context, or an activity that is already
        // finishing, runs the work with no dialog.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.pleaseWait));
            // Not cancelable, so the dialog stays up until the work is done.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            dialog = null;
        }
        // Posting through the main looper runs done on the UI thread, whichever thread called
        // runWithProgress.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The work must catch its own exceptions: if one escapes, it ends this thread
                // before done is posted, and the dialog stays up.
                work.invoke();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A destroyed activity has lost its window, so its dialog is left alone.
                        if (dialog != null && dialog.isShowing() && !((Activity) context).isDestroyed()) {
                            dialog.dismiss();
                        }
                        // done runs whether or not a dialog was shown or dismissed.
                        done.invoke();
                    }
                });
            }
        }).start();
    }

    /** Asks to confirm message; yes runs onYes, no does nothing. */
    public static void showConfirmDialog(Context context, String message, final Action onYes) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.confirmPlease))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.invoke();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /** Like showConfirmDialog, but no, and leaving the dialog with back, run onNo. */
    public static void showConfirmDialogWithCancel(Context context, String message, final Action onYes, final Action onNo) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.confirmPlease))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.invoke();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNo.invoke();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onNo.invoke();
                    }
                })
                .show();
    }

    /** Dims the view while it is pressed; clicks still reach its click listener. */
    @SuppressLint("ClickableViewAccessibility")
    public static void setPressedHighlight(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL restores the alpha too, e.g. when a parent takes over the gesture;
                    // otherwise the view would stay dimmed.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

    /** All views below root, at any depth, whose tag equals tag. */
    public static ArrayList<View> findViewsByTag(ViewGroup root, Object tag) {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // tag must not be null. A child with no tag simply does not match.
            if (tag.equals(child.getTag())) views.add(child);
            // The search goes on into a matching group as well, so nested matches are returned
            // too, in depth-first order.
            if (child instanceof ViewGroup) views.addAll(findViewsByTag((ViewGroup) child, tag));
        }
        return views;
    }

    /** The pixel width and height of a square dp wide. */
    public static int[] dpToPixels(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 16 dp at density 2.0 gives 32 px; fractional results are rounded.
        int px = Math.round(dp * metrics.density);
        return new int[] { px, px };
    }

    /** Monday 00:00 of the current week, in local time. */
    public static Calendar startOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // The time of day is cleared first, so the result falls on midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. For Sunday, (1 - 2 + 7) % 7 = 6 days
        // back; for Wednesday, (4 - 2 + 7) % 7 = 2.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        calendar.add(Calendar.DATE, -daysSinceMonday);
        return calendar;
    }

    /** Whole days from from to to; negative when to is earlier. */
    public static long daysBetween(Date from, Date to) {
        // Integer division truncates toward zero: 47 hours gives 1, and minus 47 hours gives -1.
        return (to.getTime() - from.getTime()) / DAY_MILLIS;
    }

    public static boolean isMoreThanDaysApart(long millis1, long millis2, int days) {
        // days is widened to long before multiplying. Exactly days apart counts as not more, so
        // the result is false.
        return Math.abs(millis1 - millis2) > days * DAY_MILLIS;
    }

    /** For instance "0.5 kilometers" or "1 mile": needless decimals left out, unit in words. */
    public static String formatDistance(double value, int unit, Context context) {
        // For example, 3.0 becomes "3" and 1.25 stays "1.25". The decimal separator follows the
        // default locale.
        return distanceInWords(formatNumber(value, 0, 2), value, unit, context);
    }

    /** For instance "2.35 kilometers": two decimals, unit in words. */
    public static String formatDistanceFull(double value, int unit, Context context) {
        return distanceInWords(formatNumber(value, 2, 2), value, unit, context);
    }

    /** For instance "12.345 km": the given number of decimals, unit abbreviated. */
    public static String formatDistanceDecimals(double value, int unit, Context context, int decimals) {
        return context.getString(unit == 1 ? R.string.distanceKm : R.string.distanceMiles,
                formatNumber(value, decimals, decimals));
    }

    /** Milliseconds as hours and minutes, e.g. "1:05 h". */
    public static String formatHoursMinutes(long millis) {
        // Leftover seconds are dropped: 3,900,000 ms is 65 minutes, which shows as "1:05 h".
        long minutes = millis / 60000;
        return String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes % 60);
    }

    /** A speed in metres per second as km/h or mph with one decimal. */
    public static String formatSpeed(double metersPerSecond, int unit, Context context) {
        double speed = unit == 1 ? UnitConverter.metersPerSecondToKmh(metersPerSecond)
                : UnitConverter.metersPerSecondToMph(metersPerSecond);
        return context.getString(unit == 1 ? R.string.speedKmh : R.string.speedMph, formatNumber(speed, 1, 1));
    }

    /**
     * The time the last km or mile took, in words when spoken (for speech), else as m:ss. No
     * time yet (null) gives an empty text.
     */
    public static String formatLapTime(Long seconds, int unit, boolean spoken, Context context) {
        if (seconds == null) return "";
        String time = spoken ? durationInWords(seconds, context) : clockTime(seconds);
        return context.getString(unit == 1 ? R.string.lapTimeKm : R.string.lapTimeMile, time);
    }

    /**
     * What is said when a mark is reached. The distance has just passed the mark and is cut down
     * to whole half units, the step of every notify interval.
     */
    public static String describeMarkReached(double distance, int unit, Context context) {
        // For example, 2.37 becomes floor(4.74) / 2 = 2.0, and 5.6 becomes floor(11.2) / 2 = 5.5.
        return formatDistance(Math.floor(distance * 2) / 2, unit, context);
    }

    /** Average time per km or mile, e.g. "5:23 min/km". */
    public static String averagePaceText(long elapsedMillis, float meters, int unit, Context context) {
        String pace = "--:--";
        // With no time or no distance there is no pace, so the placeholder is kept.
        if (elapsedMillis > 0 && meters > 0) {
            // clockTime takes seconds, hence the division by 1000.
            pace = clockTime(UnitConverter.timeForDistance(elapsedMillis, meters, unit) / 1000);
        }
        return context.getString(unit == 1 ? R.string.paceKm : R.string.paceMile, pace);
    }

    /** averagePaceText after a clock icon. */
    @SuppressWarnings("deprecation")
    public static CharSequence averagePaceWithIcon(long elapsedMillis, float meters, int unit, Context context) {
        Drawable icon = context.getResources().getDrawable(android.R.drawable.ic_menu_recent_history);
        int size = dpToPixels(16, context)[0];
        // ImageSpan draws the drawable at its bounds, so they must be set first; here they are a
        // 16 dp square.
        icon.setBounds(0, 0, size, size);
        // The single space is the character the image replaces, covering the range 0 to 1.
        SpannableStringBuilder text = new SpannableStringBuilder(" ");
        text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(' ').append(averagePaceText(elapsedMillis, meters, unit, context));
        return text;
    }

    public static String makeLink(String url, String text) {
        return "<a href=\"" + url + "\">" + text + "</a>";
    }

    /** Shows html in the view; its links open their targets. */
    @SuppressWarnings("deprecation")
    public static void setHtmlText(TextView view, String html) {
        view.setText(Html.fromHtml(html));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows html in the view, images from getter (may be null); a tapped link goes to handler. */
    @SuppressWarnings("deprecation")
    public static void setHtmlTextWithLinks(TextView view, String html, Html.ImageGetter getter, final LinkHandler handler) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, getter, null));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            ClickableSpan link = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handler.onLink(span.getURL());
                }
            };
            // The new span takes the URL span's exact range and flags, so a tap now reaches
            // handler instead of opening the URL. handler must not be null when the text has
            // links.
            text.setSpan(link, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            // Removed so that the tapped link does not also open its URL.
            text.removeSpan(span);
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The general error text, followed by the exception's message if it has one. */
    public static String errorMessage(Context context, Exception e) {
        String msg = context.getString(R.string.someErrorOccured);
        // An exception without a message gives only the general text.
        if (e.getMessage() != null) msg += ": " + e.getMessage();
        return msg;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Every permission must be granted. An empty list returns true.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Whether the map screen can be opened. */
    @SuppressWarnings("deprecation")
    public static boolean hasMapSupport(Context context) {
        // resolveActivity returns null when nothing can handle the intent.
        return context.getPackageManager().resolveActivity(new Intent(context, MapsView.class), 0) != null;
    }

    /** Opens the system's installer of text-to-speech data. */
    public static void installTtsData(Context context) {
        try {
            context.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.someErrorOccured, Toast.LENGTH_LONG).show();
        }
    }

    /** Plays the video in the YouTube app, or in the browser when that app is missing. */
    public static void openYoutube(Context context, String videoId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
        } catch (ActivityNotFoundException e) {
            // The plain web address serves when no app handles the vnd.youtube scheme.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
    }

    /** The notification GPSTracker runs in the foreground with, until the first status replaces it. */
    public static Notification createRunningNotification(Context context) {
        return buildNotification(context.getString(R.string.trackingRunning), context, ShowMileageView.class);
    }

    /** Shows text in the tracking notification; tapping it opens activityClass. */
    public static void showNotification(String text, Context context, Class<?> activityClass) {
        showNotificationWithActions(text, context, activityClass);
    }

    /** Like showNotification, with a button per action that opens activityClass with the action's id. */
    public static void showNotificationWithActions(String text, Context context, Class<?> activityClass,
                                                   NotificationAction... actions) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(text, context, activityClass, actions));
    }

    /** The id of the notification action an activity was opened with, or 0. */
    public static int notificationActionOf(Intent intent) {
        return intent == null ? 0 : intent.getIntExtra(EXTRA_NOTIFICATION_ACTION, 0);
    }

    @SuppressWarnings("deprecation")
    private static Notification buildNotification(String text, Context context, Class<?> activityClass,
                                                  NotificationAction... actions) {
        // From Android O a notification needs a channel, so the channel constructor is used there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openActivity(context, activityClass, 0));
        for (NotificationAction action : actions) {
            builder.addAction(action.icon, context.getString(action.title),
                    openActivity(context, activityClass, action.id));
        }
        return builder.build();
    }

    /**
     * The action id doubles as request code, so each button keeps its own PendingIntent. A screen
     * already on top gets the intent in onNewIntent.
     */
    private static PendingIntent openActivity(Context context, Class<?> activityClass, int action) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 0 means no action, which is also what notificationActionOf returns when the extra is
        // missing, so action ids must not be 0.
        if (action != 0) intent.putExtra(EXTRA_NOTIFICATION_ACTION, action);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. Recent Android versions require FLAG_IMMUTABLE or its opposite to be
        // given.
        return PendingIntent.getActivity(context, action, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A GPX file name stamped with the current time. */
    public static String gpxFileName() {
        // Locale.US keeps the digits ASCII on every device. Two names made within the same minute
        // are equal.
        return "milescalls_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date()) + ".gpx";
    }

    /** Writes the track's GPX to a document the user picked, on a worker thread, then tells the outcome. */
    public static void saveGpxToUri(final Track track, final Uri uri, final Context context) {
        final boolean[] saved = { false };
        runWithProgress(context, new Action() {
            @Override
            public void invoke() {
                try {
                    OutputStream out = context.getContentResolver().openOutputStream(uri);
                    try {
                        out.write(track.toGpxString().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    // saved is set only once writing and closing have both succeeded.
                    saved[0] = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Action() {
            @Override
            public void invoke() {
                Toast.makeText(context, saved[0] ? R.string.gpxSaved : R.string.someErrorOccured,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shares the track as a GPX file. */
    public static void shareGpx(Track track, Context context) {
        new GpxSharer(context, track).share(context);
    }

    /** Shares a picture of the track with its distance, duration and pace. */
    public static void shareMapImage(Track track, Context context) {
        new MapImageSharer(context, track).share(context);
    }

    /** Shares the photo with the trip's distance, duration and pace written on it. */
    public static void shareImage(Bitmap photo, Trip trip, Context context) {
        new PhotoSharer(context, photo, trip).share(context);
    }

    private static String formatNumber(double value, int minDecimals, int maxDecimals) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(minDecimals);
        format.setMaximumFractionDigits(maxDecimals);
        return format.format(value);
    }

    /** number with the unit's plural form; a whole value picks the form by itself. */
    private static String distanceInWords(String number, double value, int unit, Context context) {
        // A whole value picks its own plural form, e.g. 1 uses the singular. A fractional value
        // uses quantity 2, so 0.5 gets the plural, "0.5 kilometers".
        int quantity = value == Math.floor(value) ? (int) value : 2;
        return context.getResources().getQuantityString(unit == 1 ? R.plurals.kilometers : R.plurals.miles,
                quantity, number);
    }

    /** Seconds as m:ss, or h:mm:ss from one hour on. */
    private static String clockTime(long seconds) {
        if (seconds >= 3600) {
            // For example, 3725 s gives "1:02:05", and 325 s gives "5:25".
            return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds in words, e.g. "5 minutes 23 seconds"; parts that are zero are left out. */
    private static String durationInWords(long seconds, Context context) {
        StringBuilder sb = new StringBuilder();
        // For example, 3725 s gives 1 hour, 2 minutes and 5 seconds.
        int hours = (int) (seconds / 3600);
        int minutes = (int) (seconds / 60 % 60);
        int secs = (int) (seconds % 60);
        if (hours > 0) sb.append(context.getResources().getQuantityString(R.plurals.hours, hours, hours));
        if (minutes > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
        }
        // Zero seconds with nothing before it gives "0 seconds", so the text is never empty.
        if (secs > 0 || sb.length() == 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(context.getResources().getQuantityString(R.plurals.seconds, secs, secs));
        }
        return sb.toString();
    }

    /**
     * Writes a file into the cache folder and shares it through CachedFileProvider. Subclasses
     * write the content.
     */
    private abstract static class CachedFileSharer extends ImageSharer {
        final Context context;
        private final String mimeType;

        CachedFileSharer(Context context, String mimeType) {
            this.context = context;
            this.mimeType = mimeType;
        }

        abstract void writeTo(OutputStream out) throws IOException;

        @Override
        Intent createShareIntent() throws IOException {
            // The name carries the time to the second, so shares made in different seconds do not
            // overwrite each other.
            String name = "milescalls_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + getFileSuffix();
            OutputStream out = new FileOutputStream(new File(getCacheDirectory(context), name));
            try {
                writeTo(out);
            } finally {
                // The stream is closed before the intent is built, so the file is complete by the
                // time it is shared.
                out.close();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            // This must use the same name as the file written above, or the URI points to nothing.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(PROVIDER_URI + name));
            // Without this grant, the receiving app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        }
    }

    private static class GpxSharer extends CachedFileSharer {
        private final Track track;

        GpxSharer(Context context, Track track) {
            super(context, "application/gpx+xml");
            this.track = track;
        }

        @Override
        String getFileSuffix() {
            return ".gpx";
        }

        @Override
        void writeTo(OutputStream out) throws IOException {
            out.write(track.toGpxString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Draws the track north up under a heading with its icon, name, distance, duration and pace. */
    private static class MapImageSharer extends CachedFileSharer {
        /**
         * The image is 800 x 960. The track goes into the square from (40, 200) to (760, 920),
         * which is 720 px on each side, below the 160 px heading.
         */
        private static final int WIDTH = 800;
        private static final int HEADER = 160;
        private static final int MARGIN = 40;
        private final Track track;

        MapImageSharer(Context context, Track track) {
            super(context, "image/png");
            this.track = track;
        }

        @Override
        String getFileSuffix() {
            return "_track.png";
        }

        @Override
        void writeTo(OutputStream out) throws IOException {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, WIDTH + HEADER, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            drawHeader(canvas);
            MapsView.drawTrack(canvas, track, new Rect(MARGIN, HEADER + MARGIN, WIDTH - MARGIN, WIDTH + HEADER - MARGIN));
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        private void drawHeader(Canvas canvas) {
            Bitmap icon = TrackUtils.decodeTrackIcon(track, context, true);
            if (icon != null) {
                // The icon is scaled into a 120 px square at the left, and the text starts at x =
                // 160, past it.
                canvas.drawBitmap(icon, null, new Rect(20, 20, 140, 140), null);
            }
            int unit = AppPreferences.getInstance(context).getMeasureUnit();
            float meters = track.computeDistance();
            // The recorded total time is used when there is one; otherwise the duration is
            // computed from the points.
            long millis = track.getTotalTime() > 0 ? track.getTotalTime() : track.computeDuration();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(40);
            String title = track.trackName != null ? track.trackName : context.getString(R.string.app_name);
            canvas.drawText(title, 160, 65, paint);
            paint.setTextSize(30);
            canvas.drawText(formatDistanceDecimals(UnitConverter.convertDistance(meters, unit), unit, context, 2)
                    + "   " + formatHoursMinutes(millis)
                    + "   " + averagePaceText(millis, meters, unit, context), 160, 120, paint);
        }
    }

    /** Writes the trip's distance, duration and pace on a dark band across the foot of the photo. */
    private static class PhotoSharer extends CachedFileSharer {
        private final Bitmap photo;
        private final Trip trip;

        PhotoSharer(Context context, Bitmap photo, Trip trip) {
            super(context, "image/jpeg");
            this.photo = photo;
            this.trip = trip;
        }

        @Override
        String getFileSuffix() {
            return "_photo.jpg";
        }

        @Override
        void writeTo(OutputStream out) {
            // A Canvas needs a mutable bitmap, so the text goes onto a copy and the photo itself
            // is left unchanged.
            Bitmap bitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // For example, a photo 1080 px wide gets a text size of 60. The band is then 192 px
            // tall, and the two baselines sit 108 px and 36 px above the bottom.
            float textSize = width / 18f;

            Paint band = new Paint();
            // An alpha of 150 out of 255 lets the photo show through the band.
            band.setColor(Color.argb(150, 0, 0, 0));
            canvas.drawRect(0, height - textSize * 3.2f, width, height, band);

            TrackUtils.TrackLabels labels = TrackUtils.createLabels(trip, context);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            float x = textSize / 2;
            canvas.drawText(labels.getDistance() + "   " + labels.getDuration(), x, height - textSize * 1.8f, paint);
            canvas.drawText(labels.getPace() + "   #milescalls", x, height - textSize * 0.6f, paint);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
