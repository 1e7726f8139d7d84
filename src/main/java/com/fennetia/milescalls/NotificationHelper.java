/*
 * Wraps text-to-speech and vibration for spoken announcements. The constructor starts the speech
 * engine only when speech is enabled. The engine's onInit callback picks a locale from the device
 * language, applies the stored rate, pitch and voice, marks the helper ready, speaks text queued
 * before then and always notifies the optional ReadyListener. speak and onInit are synchronized,
 * so text sent during setup is queued or played once ready. release frees the sound pool and the
 * engine.
 */
package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NotificationHelper implements TextToSpeech.OnInitListener {
	private boolean speechEnabled, vibrationEnabled;
	private volatile String pendingText;
	
	/**
	 * Spinner item whose toString gives the voice name, or an empty string when the voice is null
	 * or the platform is older than Lollipop.
	 */
	public static class VoiceItem {
		final Voice voice;
		
		VoiceItem(Voice voice) {
			this.voice = voice;
		}
		
		@Override
		public String toString() {
			if(voice == null)
				return "";
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				return voice.getName();
			
			return "";
		}
	}
	
	static class SpeechSettings {
		/**
		 * Index 0 holds the speech rate and index 1 the pitch, the same order the seek bars use.
		 */
		final float[] rateAndPitch = new float[2];
		String voiceName;
		
		SpeechSettings(AppPreferences settings) {
			rateAndPitch[0] = settings.getSpeechRate();
			rateAndPitch[1] = settings.getSpeechPitch();
			voiceName = settings.getVoice();
		}
	}
	
	public interface ReadyListener {
		void onReady(NotificationHelper speech);
	}
	
	/**
	 * Set only after a successful onInit with a usable locale; until then speak just stores the
	 * text.
	 */
	private boolean ready = false;
	private SoundPool soundPool;
	private TextToSpeech tts;
	private final Context context;
	private final Vibrator vibrator;
	private final SpeechSettings speechSettings;
	private final ReadyListener listener;
	
	NotificationHelper(Context context) {
		this(context, AppPreferences.getInstance(context).isVibrateEnabled(),
				AppPreferences.getInstance(context).isSpeakEnabled(), null);
	}
	
	public NotificationHelper(Context context, boolean vibrationEnabled,
			boolean speechEnabled, ReadyListener listener) {
		// The pool allows up to four simultaneous streams on the music stream.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	    
	    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    setSpeechEnabled(speechEnabled);
	    setVibrationEnabled(vibrationEnabled);
	    
	    this.context = context;
	    
	    speechSettings = new SpeechSettings(AppPreferences.getInstance(context));
	    
	    this.listener = listener;
	    
	    // With speech off no engine is created, so no onInit callback arrives and the listener is
	    // never called.
	    if(speechEnabled)
	    	tts = new TextToSpeech(context, this);
	}
	
	private Set<Voice> getVoices() {
		Set<Voice> voices = null;
		
		// Any exception from the engine's voice query is treated as having no voices.
		try {
			voices = tts.getVoices();
		} catch (Exception e) {
			voices = null;
		}
		
		return voices;
	}
	
	private void notifyListener() {
		if(listener != null)
			listener.onReady(this);
	}
	
	private void reportVoiceError() {
		Intent intent = new Intent();
		intent.putExtra("sound_failure", true);
		intent.setAction(LocationTracker.MILES_BROADCAST_INTENT);
		context.sendBroadcast(intent);
		
		Toast.makeText(context, R.string.errorWithVoiceOccurred, Toast.LENGTH_LONG).show();
	}
	
	private int applyLocale(TextToSpeech tts, Locale locale) {
		int result = tts.isLanguageAvailable(locale);
		
		// isLanguageAvailable returns negative codes for missing or unsupported languages, so only
		// non-negative results try setLanguage, whose code then becomes the result.
		if(result >= TextToSpeech.LANG_AVAILABLE)
			result = tts.setLanguage(locale);
		
		return result;
	}
    
    private void setSpeechEnabled(boolean speechEnabled) {
		this.speechEnabled = speechEnabled;
	}

	private void setVibrationEnabled(boolean vibrationEnabled) {
		this.vibrationEnabled = vibrationEnabled;
	}
    
    /**
     * Matches by name against the engine's current voice and returns -1 for a null list, no
     * engine, a pre-Lollipop platform or no match.
     */
    int indexOfCurrentVoice(List<VoiceItem> voices) {
		if(voices != null) {
			TextToSpeech ttsInstance = tts;
			
			if(ttsInstance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Voice voice = ttsInstance.getVoice();
				
				if(voice != null) {
					Voice current;
					
					for(int i = 0;i < voices.size();i++) {
						current = voices.get(i).voice;
						
						if(current != null && current.getName().equals(voice.getName()))
							return i;
					}
				}
			}
		}
		
		return -1;
	}
    
    List<VoiceItem> getLocaleVoices() {
    	if(tts == null)
    		return null;
    	
    	List<VoiceItem> voices = null;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		Set<Voice> allVoices = getVoices();
    		if(allVoices != null && !allVoices.isEmpty()) {
    			voices = new ArrayList<VoiceItem>();
    			
    			// Keeps only voices with the same locale as the engine's current voice, sorted by
    			// name.
    			Locale locale = tts.getVoice().getLocale();
    			
    			for(Voice voice : allVoices)
    				if(voice.getLocale() != null && voice.getLocale().equals(locale))
    					voices.add(new VoiceItem(voice));
    			
    			Collections.sort(voices, new Comparator<VoiceItem>() {

					@Override
					public int compare(VoiceItem lh, VoiceItem rh) {
						return lh.voice.getName().compareTo(rh.voice.getName());
					}
				});
    		}
    	}
    	
    	return voices;
    }
    
    public void release() {
		if(soundPool!= null) {
	    	soundPool.release();
	    	soundPool = null;
	    }
	    
	    if(tts != null) {
	    	tts.stop();
	    	tts.shutdown();
	    	tts = null;
	    }
	    
	    // Queued text is dropped together with the engine.
	    pendingText = null;
	}
    
    void applySettings(SpeechSettings settings) {
		if(tts != null) {
			tts.setSpeechRate(settings.rateAndPitch[0]);
			tts.setPitch(settings.rateAndPitch[1]);
			
			String voiceName = settings.voiceName;
			
			// A null or empty saved name keeps the engine's voice; otherwise the first voice whose
			// name is exactly equal is selected.
			if(voiceName != null && !voiceName.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Set<Voice> voices = getVoices();
				
				if(voices != null && !voices.isEmpty()) {
					for(Voice voice : voices)
						if(voice != null && settings.voiceName.equals(voice.getName())) {
							tts.setVoice(voice);
							break;
						}
				}
			}
		}
    }
    
    public void setVoice(Voice voice) {
    	if(tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		tts.setVoice(voice);
    }
    
    @SuppressWarnings("deprecation")
	public synchronized void speak(String text) {
    	// Before readiness only the latest text is kept, so earlier queued text is overwritten.
    	if(!ready) {
    		pendingText = text;
    		return;
    	}
    	
    	if(speechEnabled)
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Bundle params = new Bundle();
				params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
			
				// QUEUE_FLUSH cuts off whatever is still being spoken, so each announcement
				// replaces the last; both API paths route output to the music stream.
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, null);
			}else{
				HashMap<String, String> ttsParams = new HashMap<String, String>();
		        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
		                String.valueOf(AudioManager.STREAM_MUSIC));
		        
		        tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
			}
    }
    
    void stopSpeaking() {
		if(tts != null)
			tts.stop();
	}
    
    void vibrate(int milis) {
		if(!vibrationEnabled)
			return;
		
		vibrator.vibrate(milis);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public synchronized void onInit(int status) {
		// After release the engine is null, so a late callback only notifies the listener.
		if(tts == null) {
			notifyListener();
			return;
		}
		
		if(status == TextToSpeech.SUCCESS)
		{
			Locale locale;
			
			// Device languages other than German, Spanish, French, Turkish and Portuguese fall
			// back to English.
			switch(Locale.getDefault().getLanguage().toLowerCase()){
				case("de"):{ locale = Locale.GERMAN; } break;
				case("es"):{ locale = new Locale("es"); } break;
				case("fr"):{ locale = new Locale("fr"); } break;
				case("tr"):{ locale = new Locale("tr"); } break;
				case("pt"):{ locale = new Locale("pt"); } break;
				default:{ locale = Locale.ENGLISH; } break;
			}
			// An unavailable language is reported by broadcast and toast, and the helper stays not
			// ready.
			if(applyLocale(tts, locale) < 0) {
				reportVoiceError();
				notifyListener();
				return;
			}
			
			applySettings(speechSettings);
			
			ready = true;
			
			// ready is already true, so this call speaks the queued text instead of queuing it
			// again.
			if(pendingText != null) {
				speak(pendingText);
				pendingText = null;
			}
		}else{
			Toast.makeText(context, "speech api could not be initialized, status=" + status,
					Toast.LENGTH_SHORT).show();
		}
		
		notifyListener();
	}
}
