/*
 * Attaches the speech test handler to the options dialog's neutral button once that dialog is
 * shown. It passes on the dialog's speech helper, unsaved settings and preferences.
 */
package com.fennetia.milescalls;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
	final VoicesReadyListener owner;
	final AlertDialog dialog;
	final NotificationHelper speech;
	final NotificationHelper.SpeechSettings settings;
	final AppPreferences prefs;

	DialogShowListener(VoicesReadyListener owner, AlertDialog dialog, NotificationHelper speech, NotificationHelper.SpeechSettings settings, AppPreferences prefs) {
		this.owner = owner;
		this.dialog = dialog;
		this.speech = speech;
		this.settings = settings;
		this.prefs = prefs;
	}

	@Override
	public void onShow(DialogInterface shownDialog) {
		// Buttons exist only after show, and a listener set directly on the button keeps the
		// dialog open while testing.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new TestClickListener(this));
	}
}
