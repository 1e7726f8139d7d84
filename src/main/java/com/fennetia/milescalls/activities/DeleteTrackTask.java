/*
 * Work step of a track deletion: removes the chosen trip through a new TripSaver built on the list
 * activity held by the shared DeleteSelectedAction.
 */
package com.fennetia.milescalls.activities;

import com.fennetia.milescalls.TripSaver;
import com.fennetia.milescalls.Utils;

class DeleteTrackTask extends Utils.Action {
    private final DeleteSelectedAction action;

    DeleteTrackTask(DeleteSelectedAction deleteSelectedAction) {
        this.action = deleteSelectedAction;
    }

    @Override
    public void invoke() {
        new TripSaver(this.action.view).deleteTrack(action.trip);
    }
}
