/*
 * Action parked by LocationFailureListener while the location-settings dialog is up. Once
 * onActivityResult has set dismissAfter, it continues to the speech-data check if the settings
 * were accepted or GPS now reports enabled, and otherwise shows the GPS-disabled dialog.
 */
package com.fennetia.milescalls.activities;

import com.fennetia.milescalls.LocationTracker;
import com.fennetia.milescalls.Utils;

class RetryStartCallback extends Utils.Action {
    final LocationFailureListener listener;

    RetryStartCallback(LocationFailureListener listener) {
        this.listener = listener;
    }

    @Override
    public void invoke() {

        // retry when the settings were accepted or gps is enabled now
        if (dismissAfter || !LocationTracker.isGpsDisabled(listener.activity))
        {
            listener.activity.checkTtsThenLaunch(listener.mode, listener.trip, listener.split);
        }
        else {
            listener.activity.showGpsDisabledDialog();
        }
    }
}
