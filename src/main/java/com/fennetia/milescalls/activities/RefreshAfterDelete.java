/*
 * Follow-up step of a track deletion: drops the deleted row from the adapter, then recomputes the
 * three period distances and passes them to the adapter and to the total view.
 */
package com.fennetia.milescalls.activities;

import com.fennetia.milescalls.TrackListAdapter;
import com.fennetia.milescalls.Utils;

import java.util.List;

class RefreshAfterDelete extends Utils.Action {
    private final DeleteSelectedAction action;

    RefreshAfterDelete(DeleteSelectedAction deleteSelectedAction) {
        this.action = deleteSelectedAction;
    }

    @Override
    public void invoke() {
        TrackListAdapter adapter = this.action.view.adapter;
        adapter.removeChild(action.groupIndex, action.childIndex);
        // The stored last track id is reset to -1 when it equals the deleted trip's timestamp.
        if (action.trip.getTimestamp() == action.view.settings.getLastTrackId())
            action.view.settings.setLastTrackId(-1);
        List<Double> totals = action.view.getDistances();
        action.view.adapter.setTotals(totals.get(0), totals.get(1), totals.get(2));
        action.view.updateTotal(totals);
    }
}
