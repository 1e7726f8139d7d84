/*
 * Builds the speech options dialog once the speech helper reports ready. The voice picker is
 * hidden when no same-locale voices exist, and otherwise starts on the current voice. Seek bars
 * edit rate and pitch in an in-memory settings copy that OK writes to preferences and Test plays.
 * Dismissing the dialog releases the helper, and once setup starts the progress dialog is
 * dismissed even if setup throws.
 */
package com.fennetia.milescalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

class VoicesReadyListener implements NotificationHelper.ReadyListener {
	final Context context;
	final View view;
	final ProgressDialog progressDialog;
	
	VoicesReadyListener(Context context, View view, ProgressDialog progressDialog) {
		this.context = context;
		this.view = view;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void onReady(final NotificationHelper speech) {
		if(speech == null)
			return;
		
		try {
			final AppPreferences settings = AppPreferences.getInstance(context);
			// A working copy, so edits reach preferences only when OK is pressed.
			final NotificationHelper.SpeechSettings speechSettings = new NotificationHelper.SpeechSettings(settings);
			TextView voicesLabel = view.findViewById(R.id.voicesLabel);

			final List<NotificationHelper.VoiceItem> voices = speech.getLocaleVoices();
			Spinner voicesSpinner = view.findViewById(R.id.voices_spinner);

			if(voices == null || voices.isEmpty()) {
				voicesLabel.setVisibility(View.GONE);
				voicesSpinner.setVisibility(View.GONE);
			}else{
				ArrayAdapter<NotificationHelper.VoiceItem> voicesAdapter = new SpeechOptions.VoiceAdapter(context, voices);
				voicesAdapter.setDropDownViewResource(R.layout.my_spinner_textview);

				voicesSpinner.setAdapter(voicesAdapter);

				int i = speech.indexOfCurrentVoice(voices);
				// Falls back to the first voice when the engine's current voice isn't in the list.
				voicesSpinner.setSelection(i == -1 ? 0 : i);
				
				voicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// Picking a voice switches the live engine at once, so Test uses it,
							// and records the name for saving.
							NotificationHelper.VoiceItem item = voices.get(position);
							speech.setVoice(item.voice);
							speechSettings.voiceName = item.voice.getName();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
					
				});
			}

			final TextView[] progressLabels = {null, null};
			progressLabels[0] = view.findViewById(R.id.speechRateProgress);
			progressLabels[1] = view.findViewById(R.id.speechPitchProgress);

			final CharSequence[] texts = {null, null};

			SeekBar[] seekBars = {null, null};
			seekBars[0] = view.findViewById(R.id.speechRateSeekBar);
			seekBars[1] = view.findViewById(R.id.speechPitchSeekBar);

			for(int i = 0;i < 2;i++) {
				final int j = i;
				// The label's original text is kept as the prefix for the percentage shown while
				// dragging.
				texts[i] = progressLabels[i].getText();

				final SeekBar seekBar = seekBars[i];

				// Progress is the setting times 100, so a rate of 1.0 shows as 100.
				seekBar.setProgress((int) (speechSettings.rateAndPitch[i] * 100f));

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Clamped to at least 1, so zero is never stored; progress 50 becomes 0.5.
						progress = Math.max(1, progress);
						speechSettings.rateAndPitch[j] = progress / 100f;
						progressLabels[j].setText(context.getString(R.string._withPercentage, texts[j], progress));
					}
				});
			}

			final AlertDialog dialog = new AlertDialog.Builder(context)
					.setView(view)
					.setCancelable(false)
					.setTitle(R.string.speechOptions)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							settings.setSpeechRate(speechSettings.rateAndPitch[0]);
							settings.setSpeechPitch(speechSettings.rateAndPitch[1]);
							settings.setVoice(speechSettings.voiceName);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setNeutralButton(R.string.test, null)
					.create();

			dialog.setOnShowListener(new DialogShowListener(this, dialog, speech, speechSettings, settings));

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every way of closing the dialog shuts down this helper's speech engine.
					speech.release();
				}
			});

			dialog.show();
		}finally{
			// Exceptions from dismissing are swallowed so they can't replace an error thrown
			// during setup.
			try {
				progressDialog.dismiss();
			}catch(Exception e) {}
		}
	}
}
