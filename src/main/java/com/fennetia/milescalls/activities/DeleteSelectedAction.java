/*
 * Holds the trip and list position chosen for deletion; invoke passes DeleteTrackTask as the work
 * and RefreshAfterDelete as the follow-up to Utils.runWithProgress, and both read these fields.
 */
package com.fennetia.milescalls.activities;

import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.Utils;

class DeleteSelectedAction extends Utils.Action {

    final TrackListView view;
    final Trip trip;
    final int groupIndex;
    final int childIndex;

    DeleteSelectedAction(TrackListView view, Trip trip, int groupIndex, int childIndex) {
        this.view = view;
        this.trip = trip;
        this.groupIndex = groupIndex;
        this.childIndex = childIndex;
    }

    @Override
    public void invoke() {
        Utils.runWithProgress(this.view, new DeleteTrackTask(this), new RefreshAfterDelete(this));
    }
}
