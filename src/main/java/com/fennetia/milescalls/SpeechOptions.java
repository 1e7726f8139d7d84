/*
 * Opens the speech options flow. show puts up a non-cancelable progress dialog and creates a
 * speech helper with vibration off and speech on; its ready listener later builds the real dialog
 * and dismisses the progress. VoiceAdapter lists voices, coloring each by whether its name
 * contains female or male.
 */
package com.fennetia.milescalls;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class SpeechOptions {
	
	public static void show(Context activity) {
		View view = View.inflate(activity, R.layout.speech_options_view, null);
		
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		VoicesReadyListener listener = new VoicesReadyListener(activity, view, progressDialog);

		// The helper is not kept here: the listener receives it in onReady, and the options dialog
		// releases it on dismiss.
		new NotificationHelper(activity, false, true, listener);
	}
	
	static class VoiceAdapter extends ArrayAdapter<NotificationHelper.VoiceItem> {
		/**
		 * Field initializers run after the super constructor has stored the context, so getContext
		 * is usable here.
		 */
		private final int maleColor = getContext().getResources().getColor(R.color.male_color);
		private final int femaleColor = getContext().getResources().getColor(R.color.female_color);

		VoiceAdapter(Context context, List<NotificationHelper.VoiceItem> voices) {
			super(context, R.layout.my_spinner_textview, voices);
		}
		
		void tintItem(int position, View view) {
			NotificationHelper.VoiceItem item = getItem(position);
	        TextView text = (TextView) view;
	        
	        if(item != null) {
	        	String name = item.toString().toLowerCase();
	        	// female is checked first because every name containing it also contains male, and
	        	// other names stay black.
	        	text.setTextColor(name.contains("female") ? femaleColor :
	        		name.contains("male") ? maleColor : Color.BLACK);
	        }
		}
		
        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            
            tintItem(position, view);
            
            return view;
        }
        
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            
            tintItem(position, view);
            
            return view;
        }
	}
}
