/*
 * Builds the two-tab options dialog. Each tab builder fills its widgets from stored preferences,
 * registers its tab and returns an action that writes the widgets back. show sets up the tab host
 * before the builders add tabs, opens the requested tab and runs both save actions only on the
 * positive button. Closing any other way discards the edits. The speech options button opens a
 * separate dialog that saves its own values.
 */
package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

public class OptionsDialog {
	private final Activity activity;
	private final AppPreferences settings;
	/**
	 * When true the dialog opens on the advanced tab instead of the basic one.
	 */
	private final boolean openAdvanced;
	
	public OptionsDialog(Activity activity, boolean openAdvanced) {
		this.activity = activity;
		this.openAdvanced = openAdvanced;
		
		settings = AppPreferences.getInstance(activity);
	}
	
	private Utils.Action buildAdvancedTab(TabHost tabHost, View optionsView) {
		// Both tab views are looked up by id in the same inflated options layout.
		View advancedView = optionsView.findViewById(R.id.advancedScroll);
		
		final Spinner gpsUpdateSpinner = advancedView.findViewById(R.id.gps_update_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		activity, R.array.gpsUpdateFrequencies, R.layout.my_spinner_textview);
	    adapter.setDropDownViewResource(R.layout.my_spinner_textview);
	    
	    gpsUpdateSpinner.setAdapter(adapter);
	    // The stored GPS update and velocity values are used directly as spinner positions, so the
	    // order of their array resources must match those values.
	    gpsUpdateSpinner.setSelection(settings.getGpsUpdate());
	    
	    final Spinner tracksSpinner = advancedView.findViewById(R.id.tracks_nr_spinner);
	    // Max tracks is stored as the count itself, not a position, and a stored count missing
	    // from this list gives getPosition -1.
	    Integer[] tracksList = new Integer[]{5,50,500,750,1000,2000,3000,5000};
	    
	    ArrayAdapter<Integer> tracksAdapter = new ArrayAdapter<Integer>(activity,
	    		R.layout.my_spinner_textview, tracksList);
	    
	    tracksAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
	    
	    tracksSpinner.setAdapter(tracksAdapter);
	    tracksSpinner.setSelection(tracksAdapter.getPosition(settings.getMaxTracks()));
	    
	    final Switch drawPathSwitch = advancedView.findViewById(R.id.switch_drawPath);
	    drawPathSwitch.setChecked(settings.isDrawPathEnabled());
	    
	    final Switch vibrateSwitch = advancedView.findViewById(R.id.switch_vibrate);
	    vibrateSwitch.setChecked(settings.isVibrateEnabled());
	    
	    final Switch cornerSwitch = advancedView.findViewById(R.id.switch_cornerMethod);
	    cornerSwitch.setChecked(settings.isCornerMethodEnabled());
	    
	    InfoDialog.addTab(tabHost, "tagAdvanced", R.id.advancedScroll, activity.getString(R.string.advanced));
	    
	    final Spinner velocitySpinner = advancedView.findViewById(R.id.velocity_spinner);
	    ArrayAdapter<CharSequence> velocityAdapter = ArrayAdapter.createFromResource(
        		activity, R.array.velocityOptions, R.layout.my_spinner_textview);

	    velocityAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
	    
	    velocitySpinner.setAdapter(velocityAdapter);
	    velocitySpinner.setSelection(settings.getVelocityShow());
	    
	    return new Utils.Action() {
			
			@Override
			public void invoke() {
				settings.setDrawPathEnabled(drawPathSwitch.isChecked());
				settings.setVibrateEnabled(vibrateSwitch.isChecked());
				settings.setCornerMethodEnabled(cornerSwitch.isChecked());
				
				settings.setGpsUpdate(gpsUpdateSpinner.getSelectedItemPosition());
				settings.setVelocityShow(velocitySpinner.getSelectedItemPosition());
				
				// The selected Integer is parsed back from its text, so choosing 750 saves 750.
				settings.setMaxTracks(Integer.parseInt(tracksSpinner.getSelectedItem().toString()));
			}
		};
	}
	
	private Utils.Action buildBasicTab(TabHost tabHost,
			View optionsView) {
		View basicView = optionsView.findViewById(R.id.basicScroll);
		
		// measure unit 1 = kilometres, 2 = miles
		final TextView notifyLabel = basicView.findViewById(R.id.notifyLabel);
		notifyLabel.setText(settings.getMeasureUnit() == 1 ? R.string.notifyIntervalKm
				: R.string.notifyIntervalMiles);
		
		final Spinner measureUnitsSpinner = basicView.findViewById(R.id.measure_units_spinner);
	    ArrayAdapter<CharSequence> adapterMeasure = ArrayAdapter.createFromResource(
        		activity, R.array.planets_array, R.layout.my_spinner_textview);
	    
	    adapterMeasure.setDropDownViewResource(R.layout.my_spinner_textview);
	    measureUnitsSpinner.setAdapter(adapterMeasure);
	    // Position 0 is kilometres and position 1 is miles, so any stored unit other than 1
	    // selects miles.
	    measureUnitsSpinner.setSelection(settings.getMeasureUnit() == 1 ? 0 : 1);
	    measureUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// The label follows the spinner at once, before anything is saved, so the interval
				// text matches the unit being picked.
				notifyLabel.setText(position == 0 ? R.string.notifyIntervalKm
						: R.string.notifyIntervalMiles);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
	    	
		});
	    
	    final Spinner notifyIntervalSpinner = basicView.findViewById(R.id.notify_interval_spinner);
	    final Double[] notifyIntervals = new Double[]{.5,1.,2.};
	    
	    ArrayAdapter<Double> notifyAdapter = new ArrayAdapter<Double>(activity,
	    		R.layout.my_spinner_textview, notifyIntervals);
	    
	    notifyAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
	    notifyIntervalSpinner.setAdapter(notifyAdapter);
	    
	    double ivl = settings.getNotifyInterval();
	    // The stored interval snaps to the nearest choice: below 0.75 picks 0.5, above 1.5 picks
	    // 2, otherwise 1, so 1.2 selects position 1.
	    notifyIntervalSpinner.setSelection(ivl < .75 ? 0 : ivl > 1.5 ? 2 : 1);
	    
	    boolean speechEnabled = settings.isSpeakEnabled();
	    
	    final Switch speakSwitch = basicView.findViewById(R.id.switch_speak);
	    
	    final View speechOptionsBtn = basicView.findViewById(R.id.speechOptionsBtn);
	    
	    // Registered before setChecked so that a state change made by that call also sets the
	    // button's visibility.
	    speakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isOn) {
				speechOptionsBtn.setVisibility(isOn ? View.VISIBLE : View.GONE);
			}
		});
	    
	    speakSwitch.setChecked(speechEnabled);
	    speechOptionsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Speech options are saved by their own dialog, not by this dialog's positive
				// button.
				SpeechOptions.show(activity);
			}
		});
	    
	    final Switch neededTimeSwitch = basicView.findViewById(R.id.switch_neededTime);
	    neededTimeSwitch.setChecked(settings.isNeededTime());
	    
	    final Spinner bgSpinner = basicView.findViewById(R.id.bg_spinner);
	    ArrayAdapter<CharSequence> bgAdapter = ArrayAdapter.createFromResource(
        		activity, R.array.backgrounds, R.layout.my_spinner_textview);

	    bgAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
	    
	    bgSpinner.setAdapter(bgAdapter);
	    bgSpinner.setSelection(settings.getBackground());
	    
	    InfoDialog.addTab(tabHost, "tagBasic", R.id.basicScroll, activity.getString(R.string.basic));
	    
	    return new Utils.Action() {
			
			@Override
			public void invoke() {
				// Turns the position back into the stored unit, with 0 giving 1 and 1 giving 2.
				int measureUnit = measureUnitsSpinner.getSelectedItemPosition() == 0 ? 1 : 2;
				
				settings.setMeasureUnit(measureUnit);
				
				// positions 0, 1, 2 map to intervals 0.5, 1, 2
				float notifyInterval = (float) Math.pow(2, notifyIntervalSpinner.getSelectedItemPosition() - 1);
				settings.setNotifyInterval(notifyInterval);
				settings.setSpeakEnabled(speakSwitch.isChecked());
				settings.setBackground(bgSpinner.getSelectedItemPosition());
				settings.setNeededTime(neededTimeSwitch.isChecked());
			}
		};
	}
	
	@SuppressLint("InflateParams")
	public AlertDialog show() {
	    final View optionsView = (
	    		(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	    		.inflate(R.layout.options_view, null);
	    
	    TabHost tabHost = optionsView.findViewById(R.id.tabhost);
	    // setup must run before tabs are added, and both builders add one.
	    tabHost.setup();
	    
	    final Utils.Action saveBasicTab = buildBasicTab(tabHost, optionsView);
	    final Utils.Action saveAdvancedTab = buildAdvancedTab(tabHost, optionsView);
	    
	    // Index 1 is the advanced tab because the basic tab is built and added first.
	    tabHost.setCurrentTab(openAdvanced ? 1 : 0);
	    
		// The theme wrapper gives the dialog the app theme whatever the activity's theme is.
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme))
			.setTitle(activity.getString(R.string.options))
			.setIcon(R.drawable.ic_launcher)
			.setView(optionsView)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
					// Both tabs save together, only when the user confirms.
					saveBasicTab.invoke();
					saveAdvancedTab.invoke();
			    }
			}).create();
		
		dialog.show();
		
		// Returned already showing, so a caller can dismiss it.
		return dialog;
	}
}
