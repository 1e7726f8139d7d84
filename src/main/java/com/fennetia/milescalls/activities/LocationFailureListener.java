package com.fennetia.milescalls.activities;

import android.content.IntentSender;
import android.widget.Toast;

import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Trip;

import n1.d_2;

import t0.b_2;
import t0.i_2;

/**
 * Handles a failed location settings check for one start request and keeps the arguments so the
 * start can be retried.
 */
class LocationFailureListener implements d_2 {
    final MainView activity;
    final int mode;
    final Trip trip;
    final boolean split;

    LocationFailureListener(MainView activity, int mode, Trip trip, boolean split) {
        this.activity = activity;
        this.mode = mode;
        this.trip = trip;
        this.split = split;
    }

    @Override
    public void a(Exception e) {
        // Assumes every failure is of type b_2 and carries a status code; any other exception type
        // throws a ClassCastException here.
        int statusCode = ((b_2) e).b();
        switch (statusCode) {

            case 6: // the location update settings needs to be changed via showing a system dialog
                // Show the dialog and check the result in onActivityResult().
                try {

                    // Must be set before the dialog opens, because onActivityResult with request
                    // code 1 runs and clears it.
                    activity.pendingAction = new RetryStartCallback(LocationFailureListener.this);

                    i_2 i = (i_2) e;

                    // Request code 1 sends the dialog result to MainView's case 1.
                    i.c(activity, 1);
                } catch (
                        IntentSender.SendIntentException sie) {

                    Toast.makeText(activity.getApplicationContext(), R.string.someErrorOccured, Toast.LENGTH_SHORT)
                            .show();

                }
                break;

            // Any status other than 6 and 8502 is ignored and nothing starts.
            case 8502:

            // Location settings are not satisfied and cannot be fixed here,
            // so we guide the user to the gps settings
            Toast.makeText(
                    activity,
                    "Location settings are inadequate, and cannot be "
                            + "fixed here. Fix in Settings.",
                    Toast.LENGTH_LONG).show();
            activity.showGpsDisabledDialog();
            break;
        }
    }
}
