/*
 * Plays a sample one-unit announcement with the dialog's unsaved rate, pitch and voice, first
 * stopping any sample still playing.
 */
package com.fennetia.milescalls;

import android.view.View;

class TestClickListener implements View.OnClickListener {
	final DialogShowListener listener;

	TestClickListener(DialogShowListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		listener.speech.applySettings(listener.settings);
		String text = Utils.describeMarkReached(1.0, listener.prefs.getMeasureUnit(), listener.owner.context);
		listener.speech.stopSpeaking();
		listener.speech.speak(text);
	}
}
