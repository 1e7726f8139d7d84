/*
 * Home screen that starts, resumes and lists tracks and offers options, info and sharing. Starting
 * a track runs through a chain of steps. The click is debounced and gated on the fine-location
 * permission. startTrackingAfterChecks may then ask for location settings, and checkTtsThenLaunch
 * may run a speech-data check. Finally launchTrackingScreen stores the mode, trip flag and split
 * flag in preferences and opens the mileage screen. Each step that waits on another screen parks
 * the rest of the chain in pendingAction, and onRequestPermissionsResult or onActivityResult picks
 * it up by request code (1340, 1 or 79).
 */
package com.fennetia.milescalls.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.FusedLocationUpdater;
import com.fennetia.milescalls.GPSTracker;
import com.fennetia.milescalls.InfoDialog;
import com.fennetia.milescalls.LocationTracker;
import com.fennetia.milescalls.OptionsDialog;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.RatePrompt;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.TrackUtils;
import com.fennetia.milescalls.TripSaver;
import com.fennetia.milescalls.Utils;

import h1.e_2;

import java.util.ArrayList;
import java.util.Date;

import playservices.PlayServicesChecker;

public class MainView extends Activity implements AppPreferences.PreferenceListener
{

    /**
     * Requested with request code 1340; onRequestPermissionsResult checks only fine location when
     * deciding whether to go on.
     */
    private static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private AppPreferences settings;

    /**
     * Shared by every debounced button, so a tap on any of them blocks taps on all of them for
     * 1000 ms.
     */
    private long lastClickTime = 0;
    /**
     * Passed as the split flag when resuming. checkPendingDialogs sets it false for one click, and
     * resumeTrip sets it back to true right after reading it.
     */
    private boolean newSegmentOnResume = true;

    private int pendingMode = 2; // default is "Walk"
    /**
     * Counts long presses on the app icon; the third one toggles collect-all and starts the count
     * over, and onResume also resets it.
     */
    private int longPressCount = 0;
    /**
     * Kept so that a new popup closes the previous one and onDestroy can dismiss it.
     */
    private PopupMenu popupMenu = null;

    // method to add the onClickListener with check for permission
    private void bindTrackButton(ImageButton btn, final int mode) {

        Utils.setPressedHighlight(btn);

        bindClickWithPermission(btn, new Utils.Action() {
            public void invoke() {
                pendingMode = mode;
                startTrackingFor(pendingMode);
                // Reset to -1, the marker that startTrackingFor treats as no mode, so a stale
                // value never starts anything.
                pendingMode = -1;
            }
        });
    }



    private void updateResumeButton() {
        final Button btn = findViewById(R.id.resumeBtn);

        View txt = findViewById(R.id.txtToTrack);

        // -1 marks no stored track; then the button is removed and the hint text is shown in its
        // place.
        boolean hasResume = settings.getLastTrackId() != -1;
        if (!hasResume) {
            btn.setVisibility(View.GONE);
            txt.setVisibility(View.VISIBLE);
        } else  {
            btn.setVisibility(View.VISIBLE);
            Utils.setPressedHighlight(btn);
            txt.setVisibility(View.GONE);

            // Rebinding on each refresh replaces the earlier listener, and the click reads the
            // last track id at tap time, not at bind time.
            bindClickWithPermission(btn, new Utils.Action() {
                public void invoke() {
                    TripSaver saver = new TripSaver(getApplicationContext());
                    try {
                        final Trip track = saver.getTrack(settings.getLastTrackId());

                        // A track with more than 500 stored points asks for confirmation before
                        // resuming; answering no starts nothing.
                        if (track != null && track.getTrack(MainView.this).getAllPoints().size() > 500) {
                            new AlertDialog.Builder(MainView.this)
                                    .setTitle(getString(R.string.confirmPlease))
                                    .setMessage(getString(R.string.warningTrackTooBig))
                                    .setIcon(android.R.drawable.ic_dialog_alert)

                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            resumeTrip(track);
                                        }

                                    }).setNegativeButton(android.R.string.no, null).show();

                        } else {
                            resumeTrip(track);
                        }

                    } catch (Exception e) {
                        // Any exception while loading or checking the track ends in this short
                        // error toast instead of a start.
                        Toast.makeText(getApplicationContext(), R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
                    }
                }

                void resumeTrip(Trip track) {
                    // Read and reset before starting, so only the one resume that follows a false
                    // value continues the same segment; every later resume starts a new one.
                    boolean newSegment = newSegmentOnResume;

                    newSegmentOnResume = true;

                    // The trip's own track index is passed where a fresh start passes the mode.
                    startTrackingAfterChecks(track.getTrackIndex(), track, newSegment);
                }

            });
        }
    }

    /**
     * apply background depended on settings
     */
    private void applyButtonStyles() {

        int backgroundValue = AppPreferences.getInstance(this).getBackground();

        applyBackgroundTheme(this, backgroundValue);

        // apply corner rounding depending on used background
        View[] buttons = new View[] {
                findViewById(R.id.startTrackingRunBtn),
                findViewById(R.id.startTrackingWalkBtn),
                findViewById(R.id.startTrackingBicycleBtn),
                findViewById(R.id.startTrackingCrosscountrySkiingBtn),
                findViewById(R.id.startTrackingSkiingBtn)
        };
        int bgId = R.drawable.round_corner;

        // Values below 3 use the plain rounded corners; 3 and above use the hipster variants, and
        // the four small buttons get their own drawable for that case.
        if (backgroundValue < 3) {
            bgId = R.drawable.round_corner;
        } else {
            bgId = R.drawable.round_corner_hipster;
        }
        for (View button : buttons) {
            button.setBackgroundResource(bgId);
        }

        View[] smallButtons = new View[] {
                findViewById(R.id.stackBtn),
                findViewById(R.id.optionsBtn),
                findViewById(R.id.infoBtn),
                findViewById(R.id.shareBtn)
        };
        bgId = R.drawable.round_corner;
        if (backgroundValue >= 3) {
            bgId = R.drawable.round_corner_hipster_for_small;
        }
        for (View button : smallButtons) {
            button.setBackgroundResource(bgId);
        }

    }

    /**
     * Maps background values 0 to 3 to a repeating drawable and a tint for the icon strip; any
     * other value changes nothing. Static so other activities can call it, and the icon strip is
     * null-checked because a layout may lack it.
     */
    public static void applyBackgroundTheme(Activity activity, int backgroundValue) {

        View mainLayout = activity.findViewById(R.id.mainLayout);
        View mc_icons = activity.findViewById(R.id.mc_icons);
        switch (backgroundValue) {
            case 0:
                mainLayout.setBackgroundResource(R.drawable.backrepeat);
                if (mc_icons != null) mc_icons.setBackgroundColor(Color.parseColor("#44777777"));
                break;
            case 1:
                mainLayout.setBackgroundResource(R.drawable.backrepeat_sky_blue);
                if (mc_icons != null) mc_icons.setBackgroundColor(Color.parseColor("#44777777"));
                break;
            case 2:
                mainLayout.setBackgroundResource(R.drawable.backrepeat_triangle);
                if (mc_icons != null) mc_icons.setBackgroundColor(Color.parseColor("#44777777"));
                break;
            case 3:
                mainLayout.setBackgroundResource(R.drawable.backrepeat_hipster_blue);
                if (mc_icons != null) mc_icons.setBackgroundColor(Color.parseColor("#AA09486b"));
                break;
        }

    }

    @SuppressLint("SetTextI18n")
    public static void setAppTitle(Activity activity) {
        String appTitle = activity.getString(R.string.app_name);
        TextView tv = activity.findViewById(R.id.appTitle);

        tv.setText(appTitle);
    }

    /**
     * 1 opens the options dialog and 2 the info dialog; any other id does nothing.
     */
    private void showMenuScreen(int menuId) {

        switch (menuId) {
            case 1:
                new OptionsDialog(this, false).show();
                break;
            case 2:
                new InfoDialog(this).show();
                break;
        }
    }


    /**
     * Package-private so LocationFailureListener and RetryStartCallback can show it. The Settings
     * button opens the system location-source settings, and Cancel only closes the dialog.
     */
    final void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setTitle(getString(R.string.gpsSettings));
        builder.setMessage(getString(R.string.gpsNotEnabledActivate));
        builder.setPositiveButton(getString(R.string.settings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    private void updateWinterSportsVisibility() {

        ViewGroup mainLayout = findViewById(R.id.mainLayout);
        // Every view tagged "wintersports" under the main layout is shown or set to GONE together,
        // so hidden ones take no space.
        ArrayList<View> views = Utils.findViewsByTag(mainLayout, "wintersports");

        boolean isWintersports = settings.isWintersports();

        for (View view : views) {
            view.setVisibility(isWintersports ? View.VISIBLE : View.GONE);
        }
    }

    private void startTrackingFor(int moveMode) {

        // -1 is the no-mode marker and starts nothing.
        if (moveMode != -1) {
            startTrackingAfterChecks(moveMode, null, true);
        }
    }

    /**
     * trip is null for a fresh start or the track to resume; split says whether to begin a new
     * segment.
     */
    private void startTrackingAfterChecks(final int mode, final Trip trip, final boolean split) {

        // The location-settings request runs only when the availability status is 0, the user has
        // never declined it or last declined it more than 10 days ago, and the user has not
        // switched to GPS. Otherwise only the GPS-enabled check gates the start.
        GPSTracker.prepare(this);

        // only if someone has not done that manually, we ask to turn on the gps
        if (PlayServicesChecker.getInstance().getAvailabilityStatus(this) == 0 &&
            (settings.getLastGpsSettingsNegativeTs(0) == 0 || Utils.daysBetween(settings.getLastGpsSettingsNegative(), new Date()) > 10) &&

            !settings.isUserChangedToGps()) {

            h1.i_2 client = h1.d_2.b(this);
            e_2.a_2 builder = new e_2.a_2();
            // The interval comes from the same mode and GPS-update setting, so the settings check
            // covers the rate that tracking will use.
            long updateInterval = TrackUtils.updateIntervalMillis(mode, settings.getGpsUpdate() > 0);
            builder.a(FusedLocationUpdater.createLocationRequest(updateInterval));

            // Success goes on to the speech-data check. Failure goes to LocationFailureListener,
            // which can show a resolution dialog whose result comes back as request code 1, or the
            // GPS-disabled dialog.
            client.o(builder.b()).f(this, new n1.e_2<h1.f_2>() {

                @Override
                public void a(h1.f_2 result) {
                    checkTtsThenLaunch(mode, trip, split);
                }
            }).c(this, new LocationFailureListener(this, mode, trip, split));

        } else {

            // With GPS off, the start stops at the settings dialog; after enabling GPS the user
            // has to tap start again.
            if (LocationTracker.isGpsDisabled(this)) {
                showGpsDisabledDialog();
            } else {
                checkTtsThenLaunch(mode, trip, split);
            }
        }
    }




    /**
     * Mode, the trip-set flag and the split flag travel through preferences, because the intent
     * carries no extras. Request code 42 brings control back to onActivityResult.
     */
    private void launchTrackingScreen(int mode, Trip trip, boolean split) {

        AppPreferences prefs = AppPreferences.getInstance(MainView.this);
        prefs.setCurrentMoveMode(mode);
        prefs.setLastTrackObjSet(trip != null);
        prefs.setSplitTrack(split);

        Intent intent = new Intent(getApplicationContext(), ShowMileageView.class);
        startActivityForResult(intent, 42);
    }


    private void openTrackList() {

        Intent intent = new Intent(getApplicationContext(), TrackListView.class);
        // Request code 43 gets the same resume-button refresh as 42 on return.
        startActivityForResult(intent, 43);

    }

    /**
     * Single slot for the rest of a start chain while another screen or dialog is up.
     * bindClickWithPermission, LocationFailureListener and checkTtsThenLaunch set it;
     * onRequestPermissionsResult and the request-code 1 and 79 branches consume it. A newer setter
     * overwrites an older action.
     */
    Utils.Action pendingAction = null;
    /**
     * Runs the system speech-data check only when speech is enabled and at most once per 100 days.
     * The timestamp is stored before the check starts, so even a cancelled check waits the full
     * 100 days. Example: a last check 120 days ago launches the check; one 30 days ago goes
     * straight to launchTrackingScreen.
     */
    final void checkTtsThenLaunch(final int mode, final Trip trip, final boolean split) {
        AppPreferences prefs = AppPreferences.getInstance(MainView.this);
        long lastCheckMillis = prefs.getLastTtsCheckTs();
        long nowMillis = System.currentTimeMillis();
        if (prefs.isSpeakEnabled() && Utils.isMoreThanDaysApart(nowMillis, lastCheckMillis, 100))
        {
            prefs.setLastTtsCheckTs( nowMillis );

            pendingAction = new Utils.Action() {
                @Override
                public void invoke() {
                    launchTrackingScreen(mode, trip, split);
                }
            };
            Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Request code 79 returns to onActivityResult, which runs the parked launch when the
            // data passes or the user skips the install.
            startActivityForResult(intent, 79);
        }
        else {
            launchTrackingScreen(mode, trip, split);
        }


    }

    // debounces clicks and asks for the location permission before running the action
    private void bindClickWithPermission(View btn, final Utils.Action action) {

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Example: a tap at 5000 ms after one at 4400 ms is 600 ms apart and ignored; an
                // ignored tap does not move lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                // Before Android 6.0 the permission is granted at install time, so the action runs
                // at once.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (MainView.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)) {

                    // set the pending action and initiate permission check
                    pendingAction = action;
                    // Request code 1340 routes the answer to onRequestPermissionsResult, which
                    // runs the parked action only if the permission is now granted.
                    MainView.this.requestPermissions(MainView.locationPermissions, 1340);

                } else {
                    action.invoke();
                }
            }
        });

    }

    /**
     * Called once from onCreate. A track id still marked running is copied to the last-track slot,
     * so the resume button appears, and the user is asked whether to resume it. Otherwise a
     * one-time notice about the track limit may appear, with a button into the options dialog.
     */
    private void checkPendingDialogs() {
        // present a dialog to the user if user wants to resume the last running track
        final Utils.Action resumePendingAction = new Utils.Action() {
            public void invoke() {

                // wait briefly, then press the resume button
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // False makes this resume continue the same segment. The click goes
                        // through the same listener as a tap, so the permission check and the
                        // large-track warning still apply.
                        newSegmentOnResume = false;
                        MainView.this.findViewById(R.id.resumeBtn).performClick();
                    }
                }, 800);
            }
        };

        long trackId = settings.getRunningTrackId();

        if (trackId != -1) {
            settings.setLastTrackId(trackId);

            Utils.showConfirmDialog(MainView.this, getString(R.string.resumeLastTrack) + "?", resumePendingAction);

        } else {
            if (settings.isShowMaxTrackWarning()) {
                // Cleared before the dialog is shown, so the notice appears only once.
                settings.setShowMaxTrackWarning(false);
                new AlertDialog.Builder(MainView.this)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle("Info").setMessage
                        (R.string.maxNumberTracksReached).setPositiveButton(R.string.settings, new
                        DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new OptionsDialog(MainView.this, true).show();
                    }
                }).setNeutralButton(android.R.string.ok, null).show();
            }
        }

        // Runs on both branches so the button matches the last-track id, including the one copied
        // above.
        updateResumeButton();

    }


    @Override
    public void onPreferenceChanged(String key) {

        // Only the background key restyles the buttons; every other key is ignored here.
        if (key.equals("BACKGROUND_PREFERENCE")) {
            applyButtonStyles();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {


        switch (requestCode)    {

        case 42:
        case 43:
            // Returning from the mileage screen (42) or the track list (43) refreshes the resume
            // button.
            updateResumeButton();

            if (requestCode == 42) {

                // After tracking, the info dialog opens on its own when checkInitialTime returns
                // true.
                if (settings.checkInitialTime()) {
                    findViewById(R.id.infoBtn).performClick();
                }
            }
            break;

        case 1:
            // record when the location settings were declined and continue the pending action
            settings.setLastGpsSettingsNegativeTs(resultCode == RESULT_OK ? 0 : System.currentTimeMillis());
            if (pendingAction != null) {
                // Passes along whether the settings were accepted, so RetryStartCallback can go on
                // even while GPS still reports disabled.
                // Cleared before it runs, since the retry may set the slot for the speech data check.
                Utils.Action action = pendingAction;
                pendingAction = null;
                action.setDismissAfter(resultCode == RESULT_OK).invoke();
            }
            break;

        case 79:
            // A failed check asks the user. The first action drops the parked start and begins
            // installing the data; the second runs the parked start anyway.
            if (resultCode !=
                    TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {

                Utils.showConfirmDialogWithCancel(this, getString(R.string.ttsNotEnabled), new Utils.Action()
                {
                    public void invoke()
                    {
                        pendingAction = null;
                        Utils.installTtsData(MainView.this);
                    }
                }, new Utils.Action()
                {
                    public void invoke()
                    {
                        if (pendingAction != null) {
                            pendingAction.invoke();
                            pendingAction = null;
                        }
                    }
                });

            } else {
                if (pendingAction != null) {
                    pendingAction.invoke();
                    pendingAction = null;
                }
            }
            break;
        }

        // Passed on for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)    {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A launcher start into a task that already holds other activities finishes this extra
        // copy at once, so the user lands back in the running task.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Settings must load before the layout is bound, since applyButtonStyles and the button
        // bindings below read it.
        settings = AppPreferences.getInstance(this);
        setContentView(R.layout.main_view);
        settings.setListener(this);

        applyButtonStyles();


        // Mode numbers per button: walk 2, run 1, bicycle 3, skiing 4, cross-country skiing 5.
        bindTrackButton((ImageButton)findViewById(R.id.startTrackingWalkBtn), 2);
        bindTrackButton((ImageButton)findViewById(R.id.startTrackingRunBtn), 1);
        bindTrackButton((ImageButton)findViewById(R.id.startTrackingBicycleBtn), 3);
        bindTrackButton((ImageButton)findViewById(R.id.startTrackingSkiingBtn), 4);
        bindTrackButton((ImageButton)findViewById(R.id.startTrackingCrosscountrySkiingBtn), 5);

        View btn = findViewById(R.id.optionsBtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Options and info share the debounce with the other buttons but need no
                // permission.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                showMenuScreen(1);
            }
        });
        Utils.setPressedHighlight(btn);

        btn = findViewById(R.id.infoBtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                showMenuScreen(2);

            }
        });
        Utils.setPressedHighlight(btn);

        btn = findViewById(R.id.stackBtn);
        // The track list is gated on the location permission, just like the start buttons.
        bindClickWithPermission(btn, new Utils.Action() {

            @Override
            public void invoke() {
                openTrackList();
            }
        });
        Utils.setPressedHighlight(btn);

        btn = findViewById(R.id.shareBtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String appName = getString(R.string.app_name);
                String forAndroid = getString(R.string.forAndroid);
                // The subject reads as the localized prefix, a colon, then the app name and the
                // for-Android suffix in quotes.
                sharingIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.couldBeInteresting) + ": \"" + appName + " " + forAndroid
                + "\"");

                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "http://play.google.com/store/apps/details?id=com.fennetia.milescalls");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareVia)));
            }
        });
        Utils.setPressedHighlight(btn);

        btn = findViewById(R.id.mc_icon);
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The third long press flips collect-all, toasts the new value and starts the
                // count over. Returning true consumes the press, so no click follows it.
                longPressCount++;
                if (longPressCount == 3) {
                    boolean collectall = !settings.isCollectAll() ;
                    settings.setCollectAll(collectall);
                    Toast.makeText(getApplicationContext(), "collect all set: " + collectall, Toast.LENGTH_LONG).show();
                    longPressCount = 0;
                }
                return true;
            }
        });

        final View daydreamIcon = findViewById(R.id.daydream_icon);
        daydreamIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An earlier popup is closed first so only one is ever visible.
                if (popupMenu!=null) popupMenu.dismiss();
                popupMenu = new PopupMenu(MainView.this, daydreamIcon);
                popupMenu.getMenuInflater().inflate(R.menu.sport_category, popupMenu.getMenu());
                boolean isWintersports = settings.isWintersports();
                popupMenu.getMenu().findItem(R.id.winterSports).setChecked(isWintersports);
                try {
                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The new value is the inverse of the item's checked state, so each
                            // click toggles winter sports.
                            settings.setWintersports(!menuItem.isChecked());
                            updateWinterSportsVisibility();

                            return true;
                        }
                    });
                } catch (Exception e1) {
                    // If showing the popup throws, a yes/no list replaces it; choosing the first
                    // item turns winter sports on, and any other item turns it off.
                    AlertDialog.Builder listBuilder = new AlertDialog.Builder(MainView.this);
                    listBuilder.setTitle(R.string.wintersports);
                    listBuilder.setItems(R.array.yes_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.setWintersports(which == 0);
                            updateWinterSportsVisibility();
                        }
                    });
                    listBuilder.setInverseBackgroundForced(true);
                    listBuilder.create();
                    listBuilder.show();
                }

            }
        });
        // Applies the stored winter-sports setting to the tagged views at start-up.
        updateWinterSportsVisibility();


        RatePrompt.showEvalDialog(this);

        // offer to resume a track that was still running
        checkPendingDialogs();
    }

    @Override
    public void onDestroy() {

        // Dismissed so the popup window does not outlive the activity.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {

        if (requestCode == 1340) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Rechecks the permission directly instead of reading grantResults.
                if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

                    if (pendingAction != null) {
                        // Cleared before it runs, since the start may set the slot for the next check.
                        Utils.Action action = pendingAction;
                        pendingAction = null;
                        action.invoke();
                    }
                } else {
                    Toast.makeText(this, R.string.sorryPermissionIsNeeded, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Resets the long-press count so presses from separate visits do not add up.
        longPressCount = 0;

        setAppTitle(this);
    }
}
