/*
 * Runs the tracking screen on top of GPSTracker. onCreate registers a receiver for
 * LocationTracker.MILES_BROADCAST_INTENT and binds the service, and the connection callback starts
 * the service in the foreground when its engine is idle. Every broadcast goes to showStatus, which
 * fills the text views and redraws the path view. A notification action from the launching or a
 * later intent waits in pendingAction until the binder arrives, then runAction applies it.
 * Stopping saves the trip, stores its timestamp as the last track, unbinds, stops the service and
 * finishes with RESULT_OK.
 */
package com.fennetia.milescalls.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.GPSTracker;
import com.fennetia.milescalls.LocationTracker;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.Utils;

/**
 * Tracking screen: starts and binds GPSTracker, shows what its broadcasts carry, and pauses,
 * resumes and stops it. The notification's actions open it with action 2 (pause) or 3 (stop).
 */
public class ShowMileageView extends Activity {
    /**
     * Null before the connection and after a disconnect, so the button handlers check it before
     * use.
     */
    private GPSTracker gpsTracker;
    /**
     * Holds the result of bindService and is cleared on the first unbind, so stopTracking followed
     * by onDestroy unbinds only once; unbinding a connection that is no longer bound throws.
     */
    private boolean bound = false;
    /**
     * Notification action still to run once the binder arrives; 0 means none.
     */
    private int pendingAction = 0;
    private DrawView drawView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gpsTracker = ((GPSTracker.LocalBinder) service).getService();
            drawView.setGpsTracker(gpsTracker);
            // An idle engine has not been started yet (or was stopped): start the service now.
            if (gpsTracker.isIdle()) {
                Intent intent = new Intent(ShowMileageView.this, GPSTracker.class);
                // A started service outlives the unbind in onDestroy. From Android 8.0 on, a
                // service started this way must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                else startService(intent);
            }
            // The action saved in onCreate or onNewIntent runs only now that gpsTracker is set;
            // for example, the stop action that launched this screen ends in stopTracking right
            // here.
            runAction(pendingAction);
            updatePauseButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gpsTracker = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus(intent);
        }
    };

    /**
     * Shows one broadcast. An error extra wins and shows only its errorMsg, and a voice failure
     * comes next. Otherwise distance, duration and message are set, with speed and split only when
     * the settings allow. The early returns leave the other fields as they were last shown.
     */
    private void showStatus(Intent intent) {
        TextView message = findViewById(R.id.txtMessage);
        if (intent.getBooleanExtra("error", false)) {
            message.setText(intent.getStringExtra("errorMsg"));
            return;
        }
        if (intent.getBooleanExtra("sound_failure", false)) {
            message.setText(R.string.errorWithVoiceOccurred);
            return;
        }
        AppPreferences settings = AppPreferences.getInstance(this);
        // A broadcast without the unit extra is formatted with unit 1.
        int unit = intent.getIntExtra("mMeasureUnit", 1);
        ((TextView) findViewById(R.id.txtDistance)).setText(
                Utils.formatDistanceFull(intent.getFloatExtra("mDistance", 0), unit, this));
        ((TextView) findViewById(R.id.txtDuration)).setText(
                Utils.formatHoursMinutes(intent.getLongExtra("duration", 0)));
        if (settings.shouldShowVelocity(this)) {
            ((TextView) findViewById(R.id.txtSpeed)).setText(
                    Utils.formatSpeed(intent.getDoubleExtra("mSpeed", 0), unit, this));
        }
        // Read as a boxed Long, so a broadcast without the extra gives null and the split line
        // keeps its old text.
        Long split = (Long) intent.getSerializableExtra("mLastMileOrKmTime__sec");
        if (settings.isNeededTime() && split != null) {
            ((TextView) findViewById(R.id.txtSplit)).setText(Utils.formatLapTime(split, unit, false, this));
        }
        message.setText(intent.getStringExtra("gpsMsg"));
        drawView.invalidate();
    }

    /** Action 2 pauses or resumes, 3 stops; others do nothing. */
    private void runAction(int action) {
        // Cleared before acting, so each action runs once whichever path delivered it.
        pendingAction = 0;
        if (action == 2) togglePause();
        else if (action == 3) stopTracking();
    }

    private void togglePause() {
        // Before the connection a click does nothing and the button keeps its label.
        if (gpsTracker == null) return;
        // A paused engine is reset so that startUpdates can go on.
        if (gpsTracker.isPaused()) {
            gpsTracker.resetRecording();
            gpsTracker.startUpdates();
        } else {
            gpsTracker.pauseRecording();
        }
        updatePauseButton();
    }

    private void updatePauseButton() {
        // Shows the pause label while no tracker is connected.
        boolean paused = gpsTracker != null && gpsTracker.isPaused();
        ((Button) findViewById(R.id.pauseBtn)).setText(paused ? R.string.resumeTracking : R.string.pauseTracking);
    }

    /** Saves the trip, records it as the last track and stops the service. */
    private void stopTracking() {
        if (gpsTracker != null) {
            // The trip is saved before getTrip is read, and its timestamp is what gets stored as
            // the last track id.
            gpsTracker.stopAndSave();
            Trip trip = gpsTracker.getTrip();
            if (trip != null) AppPreferences.getInstance(this).setLastTrackId(trip.getTimestamp());
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        GPSTracker.stopTrackerService(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.show_mileage_view);
        AppPreferences settings = AppPreferences.getInstance(this);
        MainView.applyBackgroundTheme(this, settings.getBackground());

        drawView = findViewById(R.id.drawView);
        // A hidden path view still receives the tracker and the invalidate calls.
        drawView.setVisibility(settings.isDrawPathEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.pauseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
        findViewById(R.id.stopBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTracking();
            }
        });

        IntentFilter filter = new IntentFilter(LocationTracker.MILES_BROADCAST_INTENT);
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps away from
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);

        // Held until onServiceConnected, since the tracker is not bound yet.
        pendingAction = Utils.notificationActionOf(getIntent());
        // False when the service cannot be bound; then neither stopTracking nor onDestroy unbinds.
        bound = bindService(new Intent(this, GPSTracker.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A second action arriving before the connection replaces the first.
        if (gpsTracker != null) runAction(Utils.notificationActionOf(intent));
        else pendingAction = Utils.notificationActionOf(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
