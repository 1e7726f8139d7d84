/*
 * Wraps one private SharedPreferences file behind a process-wide singleton that exposes typed
 * getters and setters, and each getter supplies its own default when the key is absent. Setters
 * that go through putBoolean, putInt or putNotifyInterval apply the write and then tell the single
 * registered listener the key name. Setters that edit long, string or several values directly
 * notify no one. Some defaults are derived at read time from the device SDK level or the default
 * locale, and the measure unit is stored in an inverted form that its getter and setter translate.
 */
package com.fennetia.milescalls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;
import java.util.Locale;

public class AppPreferences {

    public interface PreferenceListener {
        void onPreferenceChanged(String name);
    }

    /**
     * Created lazily by getInstance; only the Context of the first call is used, and later
     * contexts are ignored.
     */
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    /**
     * Only one listener is held at a time; setListener replaces it, and null turns notification
     * off.
     */
    private PreferenceListener listener = null;

    private AppPreferences(Context context) {
        // All values live under this file name, so changing it would make every stored value look
        // unset.
        this.preferences = context.getSharedPreferences("KS_Preferences", Context.MODE_PRIVATE);
    }

    private void notifyChanged(String name) {
        if (this.listener != null) {
            this.listener.onPreferenceChanged(name);
        }
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * listener that reads the key back sees the new value.
     */
    private void putBoolean(String propName, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(propName, value);
        editor.apply();

        notifyChanged(propName);
    }

    private void putNotifyInterval(float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("NOTIFY_INTERVAL_PREFERENCE", value);
        editor.apply();

        notifyChanged("NOTIFY_INTERVAL_PREFERENCE");
    }

    private void putInt(String propName, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(propName, value);
        editor.apply();

        notifyChanged(propName);
    }

    /**
     * Synchronized so that concurrent first calls construct only one instance.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean isNeededTime() {
        return preferences.getBoolean("NEEDED_TIME_PREFERENCE", false);
    }

    public boolean isShowMaxTrackWarning() {
        return preferences.getBoolean("SHOW_MAX_TRACK_WARNING_PREFERENCE", false);
    }

    /**
     * The stored index selects an entry of the velocityOptions array, and that text is compared
     * with the never and always strings. Any other entry shows velocity only while the current
     * move mode is 3. A stored index past the array's end throws ArrayIndexOutOfBoundsException.
     */
    public boolean shouldShowVelocity(Context context) {
        int showMode = getVelocityShow();
        String[] values = context.getResources().getStringArray(R.array.velocityOptions);
        if (context.getResources().getString(R.string.never).equals(values[showMode])) {
            return false;
        } else if (context.getResources().getString(R.string.always).equals(values[showMode])) {
            return true;
        }
        return getCurrentMoveMode() == 3;
    }

    public boolean isSpeakEnabled() {
        return preferences.getBoolean("SPEAK_ENABLED_PREFERENCE", true);
    }

    boolean isSplitTrack() {
        return preferences.getBoolean("SPLIT_TRACK_PREFERENCE", false);
    }

    public boolean isUserChangedToGps() {
        return preferences.getBoolean("USER_CHANGED_TO_GPS_PREFERENCE", false);
    }

    public boolean isUserClickedImg() {
        return preferences.getBoolean("USER_CLICKED_IMG", false);
    }

    public boolean isUserCollapsedStats() {
        return preferences.getBoolean("USER_COLLAPSED_STATS_PREFERENCE", false);
    }

    boolean isVibrateEnabled() {
        return preferences.getBoolean("VIBRATE_ENABLED_PREFERENCE", true);
    }

    public boolean isWintersports() {
        return preferences.getBoolean("WINTERSPORTS_PREFERENCE", false);
    }

    void setBackground(int background) {
        putInt("BACKGROUND_PREFERENCE", background);
    }

    public void setCollectAll(boolean value) {
        putBoolean("COLLECT_ALL_PREFERENCE", value);
    }

    void setCornerMethodEnabled(boolean value) {
        putBoolean("CORNER_METHOD_ENABLED_PREFERENCE", value);
    }

    public void setCurrentMoveMode(int moveMode) {
        putInt("CURRENT_MOVE_MODE_PREFERENCE", moveMode);
    }

    void setDrawPathEnabled(boolean value) {
        putBoolean("DRAW_PATH_ENABLED_PREFERENCE", value);
    }

    void setGpsUpdate(int value) {
        putInt("GPS_UPDATE_PREFERENCE", value);
    }

    /**
     * Both values go through one editor, so they are applied together; no listener is notified.
     */
    void setEvalSchedule(long tsShown, int intervalDays) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LAST_EVAL_SHOWN_TS", tsShown);
        editor.putInt("EVAL_INTERVAL_DAYS", intervalDays);
        editor.apply();
    }

    public void setLastGpsSettingsNegativeTs(long ts) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LAST_GPS_SETTINGS_NEGATIVE_TS", ts);
        editor.apply();
    }

    /**
     * Recording a last track also resets the running track to -1 in the same edit; -1 is also the
     * default both getters return when nothing is stored.
     */
    public void setLastTrackId(long value) {
        // record last track
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LAST_TRACK_ID", value);

        // ensure no running track
        editor.putLong("RUNNING_TRACK_ID", -1);
        editor.apply();
    }

    public void setLastTrackObjSet(boolean value) {
        putBoolean("LAST_TRACK_OBJ_SET_PREFERENCE", value);
    }

    public void setLastTrackShare(int index) {
        putInt("LAST_TRACK_SHARE_PREFERENCE", index);
    }

    public void setLastTtsCheckTs(long ts) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LAST_TTS_CHECK_TS", ts);
        editor.apply();
    }

    public int getBackground() {
        return preferences.getInt("BACKGROUND_PREFERENCE", 3);
    }

    public void setMapShowMarkers(int type) {
        putInt("MAP_SHOW_MARKERS_PREFERENCE", type);
    }

    int getCurrentMoveMode() {
        return preferences.getInt("CURRENT_MOVE_MODE_PREFERENCE", 2);
    }

    public void setMapType(int type) {
        putInt("MAP_TYPE_PREFERENCE", type);
    }

    int getEvalIntervalDays() {
        return preferences.getInt("EVAL_INTERVAL_DAYS", 42);
    }

    /**
     * Written directly, so unlike most setters this change does not reach the listener.
     */
    void setMaxTracks(int maxTracks) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MAX_TRACKS_PREFERENCE", maxTracks);
        editor.apply();
    }

    public int getGpsUpdate() {
        return preferences.getInt("GPS_UPDATE_PREFERENCE", 0);
    }

    public void setMeasureUnit(int measureUnit) {
        // Stored inverted: unit 1 is saved as 0 and any other unit as 1. For example,
        // setMeasureUnit(2) stores 1, and getMeasureUnit turns that back into 2.
        int val = measureUnit == 1 ? 0 : 1;
        putInt("MEASURE_UNIT_PREFERENCE", val);
    }

    void setNeededTime(boolean needed) {
        putBoolean("NEEDED_TIME_PREFERENCE", needed);
    }

    long getLastEvalShownTs() {
        return preferences.getLong("LAST_EVAL_SHOWN_TS", 0);
    }

    void setNotifyInterval(float interval) {
        putNotifyInterval(interval);
    }

    public Date getLastGpsSettingsNegative() {
        // Uses 0 as the default, so a value that was never set yields the epoch Date.
        return new Date(getLastGpsSettingsNegativeTs(0));
    }

    public void setListener(PreferenceListener listener) {
        this.listener = listener;
    }

    public long getLastGpsSettingsNegativeTs(long defValue) {
        return preferences.getLong("LAST_GPS_SETTINGS_NEGATIVE_TS", defValue);
    }

    /**
     * Written without notifying the listener, as are the speech, voice and timestamp setters.
     */
    void setRunningTrackId(long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("RUNNING_TRACK_ID", value);
        editor.apply();
    }

    public long getLastTrackId() {
        return preferences.getLong("LAST_TRACK_ID", -1);
    }

    public void setShowMaxTrackWarning(boolean value) {
        putBoolean("SHOW_MAX_TRACK_WARNING_PREFERENCE", value);
    }

    public int getLastTrackShare(int defValue) {
        return preferences.getInt("LAST_TRACK_SHARE_PREFERENCE", defValue);
    }

    void setSpeakEnabled(boolean value) {
        putBoolean("SPEAK_ENABLED_PREFERENCE", value);
    }

    public long getLastTtsCheckTs() {
        return preferences.getLong("LAST_TTS_CHECK_TS", 0);
    }

    void setSpeechPitch(float pitch) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("SPEECH_PITCH", pitch);
        editor.apply();
    }

    public int getMapShowMarkers() {
        // The default is the value of PointVisibility.SHOW_ALL.
        return preferences.getInt("MAP_SHOW_MARKERS_PREFERENCE", PointVisibility.SHOW_ALL.getValue());
    }

    void setSpeechRate(float rate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("SPEECH_RATE", rate);
        editor.apply();
    }

    public int getMapType(int defValue) {
        return preferences.getInt("MAP_TYPE_PREFERENCE", defValue);
    }

    public void setSplitTrack(boolean value) {
        putBoolean("SPLIT_TRACK_PREFERENCE", value);
    }

    public int getMaxTracks() {
        // The default depends on the platform: 2000 on SDK levels above M (API 23), and 1000
        // otherwise.
        int defValue = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? 2000 : 1000;
        return preferences.getInt("MAX_TRACKS_PREFERENCE", defValue);
    }

    /**
     * Can only set the flag to true; no method here clears it.
     */
    void setUserChangedToGps() {
        putBoolean("USER_CHANGED_TO_GPS_PREFERENCE", true);
    }

    @SuppressLint("DefaultLocale")
    public int getMeasureUnit() {
        // The default comes from the locale's country. US, GB, LR and MM give a stored default of
        // 1, which reads back as unit 2, and any other country gives 0, which reads back as unit
        // 1. For example, en_US with nothing stored returns 2.
        String code = Locale.getDefault().getCountry();
        int defValue = code.equalsIgnoreCase("us") || code.equalsIgnoreCase("gb") || code.equalsIgnoreCase("lr") || code.equalsIgnoreCase("mm") ? 1 : 0;
        int val = preferences.getInt("MEASURE_UNIT_PREFERENCE", defValue);
        // stored 0 means unit 1, anything else unit 2
        return val == 0 ? 1 : 2;
    }

    public void setUserClickedImg() {
        putBoolean("USER_CLICKED_IMG", true);
    }

    float getNotifyInterval() {
        return preferences.getFloat("NOTIFY_INTERVAL_PREFERENCE", 1);
    }

    public void setUserCollapsedStats(boolean value) {
        putBoolean("USER_COLLAPSED_STATS_PREFERENCE", value);
    }

    public long getRunningTrackId() {
        return preferences.getLong("RUNNING_TRACK_ID", -1);
    }

    /**
     * The value is used as an index into velocityOptions by shouldShowVelocity.
     */
    void setVelocityShow(int val) {
        putInt("VELOCITY_SHOW_PREFERENCE", val);
    }

    float getSpeechPitch() {
        return preferences.getFloat("SPEECH_PITCH", 1);
    }

    void setVibrateEnabled(boolean value) {
        putBoolean("VIBRATE_ENABLED_PREFERENCE", value);
    }

    float getSpeechRate() {
        return preferences.getFloat("SPEECH_RATE", 1);
    }

    void setVoice(String voice) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("VOICE", voice);
        editor.apply();
    }

    int getVelocityShow() {
        return preferences.getInt("VELOCITY_SHOW_PREFERENCE", 0);
    }

    public void setWintersports(boolean value) {
        putBoolean("WINTERSPORTS_PREFERENCE", value);
    }

    String getVoice() {
        return preferences.getString("VOICE", "");
    }

    public boolean isCollectAll() {
        return preferences.getBoolean("COLLECT_ALL_PREFERENCE", false);
    }

    boolean isCornerMethodEnabled() {
        // Defaults to true only above LOLLIPOP (API 21).
        boolean defValue = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
        return preferences.getBoolean("CORNER_METHOD_ENABLED_PREFERENCE", defValue);
    }

    public boolean isDrawPathEnabled() {
        return preferences.getBoolean("DRAW_PATH_ENABLED_PREFERENCE", true);
    }

    /**
     * Returns true only on the first call while the stored flag is unset, and it stores false at
     * once, so every later call returns false. That write also notifies the listener.
     */
    public boolean checkInitialTime() {
        boolean val = preferences.getBoolean("INITIAL_TIME_PREFERENCE", true);
        if (val) {
            putBoolean("INITIAL_TIME_PREFERENCE", false);
        }
        return val;
    }

    boolean isLastTrackObjSet() {
        return preferences.getBoolean("LAST_TRACK_OBJ_SET_PREFERENCE", false);
    }

}
