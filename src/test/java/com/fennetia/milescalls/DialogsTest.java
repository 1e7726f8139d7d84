/*
 * Exercises MainView and its dialogs under Robolectric by clicking buttons, spinners, switches and
 * text links, then checks AppPreferences and which dialog or activity comes next. The helpers
 * advance the main looper's clock so the click guard and delayed work can pass: tap moves two
 * seconds ahead before clicking, and latest moves one second ahead before fetching the newest
 * dialog. Counts from ShadowDialog.getShownDialogs prove that a dialog did not appear again. Every
 * test starts from reset preferences.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennetia.milescalls.activities.MainView;
import com.fennetia.milescalls.activities.ShowMileageView;
import com.fennetia.milescalls.activities.TrackListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The main screen's dialogs: options, speech options, info, rate prompt, maximum tracks warning. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Milliseconds in a day, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Lets MainView's one-second click guard pass, clicks, and runs what the click posted. */
    private static void tap(View view) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latest() {
        // Casts the newest dialog, so call it only when that dialog is an AlertDialog; the
        // one-second advance lets dialogs posted with a delay appear first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MainView startMain() {
        // setup() takes the activity through create, start and resume, so any prompt MainView
        // shows on opening is already posted.
        return Robolectric.buildActivity(MainView.class).setup().get();
    }

    /**
     * Clicks the ClickableSpan whose covered text equals text exactly and runs what it posted; the
     * test fails when no span matches.
     */
    private static void clickLink(TextView view, String text) {
        Spanned s = (Spanned) view.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(view);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no link " + text);
    }

    /**
     * Tab index of the options dialog; the advanced settings link opens tab 1 and the options link
     * opens tab 0.
     */
    private static int currentTab(AlertDialog options) {
        return ((TabHost) options.findViewById(R.id.tabhost)).getCurrentTab();
    }

    /**
     * Sets values on both options tabs, confirms with OK and reads them back from prefs. Reopening
     * shows the saved state, and cancelling after changes saves nothing.
     */
    @Test
    public void optionsOkSavesBothTabsAndRestylesMainViewOtherExitsSaveNothing() {
        MainView main = startMain();
        tap(main.findViewById(R.id.optionsBtn));
        AlertDialog dlg = latest();
        assertEquals(0, currentTab(dlg));
        ((Spinner) dlg.findViewById(R.id.measure_units_spinner)).setSelection(1);
        ((Spinner) dlg.findViewById(R.id.notify_interval_spinner)).setSelection(2);
        View speechBtn = dlg.findViewById(R.id.speechOptionsBtn);
        assertEquals(View.VISIBLE, speechBtn.getVisibility());
        ((Switch) dlg.findViewById(R.id.switch_speak)).setChecked(false);
        // Switching speech off hides the speech options button at once.
        assertEquals(View.GONE, speechBtn.getVisibility());
        ((Switch) dlg.findViewById(R.id.switch_neededTime)).setChecked(true);
        ((Spinner) dlg.findViewById(R.id.bg_spinner)).setSelection(0);
        ((Spinner) dlg.findViewById(R.id.gps_update_spinner)).setSelection(1);
        ((Spinner) dlg.findViewById(R.id.tracks_nr_spinner)).setSelection(2);
        ((Switch) dlg.findViewById(R.id.switch_drawPath)).setChecked(false);
        ((Switch) dlg.findViewById(R.id.switch_vibrate)).setChecked(false);
        ((Switch) dlg.findViewById(R.id.switch_cornerMethod)).setChecked(false);
        ((Spinner) dlg.findViewById(R.id.velocity_spinner)).setSelection(2);
        tap(dlg.getButton(AlertDialog.BUTTON_POSITIVE));

        // Unit spinner position 1 is stored as unit 2. Interval position 2 is stored as 2, and
        // track count position 2 as 500.
        assertEquals(2, prefs.getMeasureUnit());
        assertEquals(2f, prefs.getNotifyInterval(), 0);
        assertFalse(prefs.isSpeakEnabled());
        assertTrue(prefs.isNeededTime());
        assertEquals(0, prefs.getBackground());
        assertEquals(1, prefs.getGpsUpdate());
        assertEquals(500, prefs.getMaxTracks());
        assertFalse(prefs.isDrawPathEnabled() || prefs.isVibrateEnabled() || prefs.isCornerMethodEnabled());
        assertEquals(2, prefs.getVelocityShow());
        // Background 0 restyles MainView's start button with round_corner right after OK.
        assertEquals(R.drawable.round_corner, shadowOf(main.findViewById(R.id.startTrackingRunBtn).getBackground()).getCreatedFromResId());

        tap(main.findViewById(R.id.optionsBtn));
        dlg = latest();
        Spinner unit = dlg.findViewById(R.id.measure_units_spinner);
        assertEquals(1, unit.getSelectedItemPosition());
        // With unit 2 the interval label switches to its miles text.
        assertEquals(main.getString(R.string.notifyIntervalMiles), ((TextView) dlg.findViewById(R.id.notifyLabel)).getText().toString());
        unit.setSelection(0);
        ((Spinner) dlg.findViewById(R.id.bg_spinner)).setSelection(3);
        // Cancel after changing the unit and the background leaves both as they were saved before.
        dlg.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs.getMeasureUnit());
        assertEquals(0, prefs.getBackground());
    }

    /**
     * Shows OptionsDialog on a plain activity. A stored interval that is not on the list opens at
     * some position, and OK then saves that position's value. Here 0.6 opens at 0 and saves 0.5,
     * 1.2 opens at 1 and saves 1, and 3 opens at 2 and saves 2.
     */
    @Test
    public void notifyIntervalAndUnitMapToSpinnerPositionsAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float[] stored = {0.6f, 1.2f, 3f};
        float[] saved = {0.5f, 1f, 2f};
        for (int i = 0; i < 3; i++) {
            prefs.setNotifyInterval(stored[i]);
            prefs.setMeasureUnit(i == 0 ? 1 : 2);
            AlertDialog dlg = new OptionsDialog(activity, false).show();
            assertEquals(i, ((Spinner) dlg.findViewById(R.id.notify_interval_spinner)).getSelectedItemPosition());
            assertEquals(i == 0 ? 0 : 1, ((Spinner) dlg.findViewById(R.id.measure_units_spinner)).getSelectedItemPosition());
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(saved[i], prefs.getNotifyInterval(), 0);
            assertEquals(i == 0 ? 1 : 2, prefs.getMeasureUnit());
        }
    }

    /** Opens the speech options from the options dialog and lets the speech engine finish starting. */
    private static AlertDialog openSpeechOptions(AlertDialog options) {
        tap(options.findViewById(R.id.speechOptionsBtn));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return latest();
    }

    /**
     * Only voices of the available locale are listed, and the test button speaks with the unsaved
     * choices. Cancel and OK both shut the engine down, and only OK stores the choices.
     */
    @Test
    public void speechOptionsListLocaleVoicesTestSpeaksUnsavedValuesAndOnlyOkSaves() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addVoice(new Voice("en-b", Locale.ENGLISH, 300, 300, false, new HashSet<String>()));
        ShadowTextToSpeech.addVoice(new Voice("en-a", Locale.ENGLISH, 300, 300, false, new HashSet<String>()));
        ShadowTextToSpeech.addVoice(new Voice("de-a", Locale.GERMAN, 300, 300, false, new HashSet<String>()));
        // Unit 2 makes the test phrase "1 mile".
        prefs.setMeasureUnit(2);
        MainView main = startMain();
        tap(main.findViewById(R.id.optionsBtn));
        AlertDialog options = latest();

        AlertDialog speech = openSpeechOptions(options);
        Spinner voices = speech.findViewById(R.id.voices_spinner);
        // Two English voices out of three are listed. Position 1 is en-b although it was added
        // first, so the list is not kept in the order the voices were added.
        assertEquals(2, voices.getCount());
        voices.setSelection(1);
        // Lets the selection callback run before the next change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((SeekBar) speech.findViewById(R.id.speechRateSeekBar)).setProgress(150);
        // Seek bar progress is shown as a percentage.
        assertEquals("Speech rate: 150%", ((TextView) speech.findViewById(R.id.speechRateProgress)).getText().toString());
        // The test button speaks with en-b, and the dialog stays open.
        tap(speech.getButton(AlertDialog.BUTTON_NEUTRAL));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("1 mile", tts.getLastSpokenText());
        assertEquals("en-b", tts.getCurrentVoice().getName());
        assertTrue(speech.isShowing());
        tap(speech.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(tts.isShutdown());
        // After Cancel, rate and voice keep their defaults.
        assertEquals(1f, prefs.getSpeechRate(), 0);
        assertEquals("", prefs.getVoice());

        speech = openSpeechOptions(options);
        ((Spinner) speech.findViewById(R.id.voices_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((SeekBar) speech.findViewById(R.id.speechPitchSeekBar)).setProgress(0);
        tap(speech.getButton(AlertDialog.BUTTON_POSITIVE));
        // Pitch progress 0 is saved as 0.01, not zero.
        assertEquals(0.01f, prefs.getSpeechPitch(), 0);
        assertEquals("en-b", prefs.getVoice());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void speechOptionsHideTheVoicePickerWithoutVoices() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        MainView main = startMain();
        tap(main.findViewById(R.id.optionsBtn));
        AlertDialog speech = openSpeechOptions(latest());
        // No voices were added, so the voice label and spinner are gone.
        assertEquals(View.GONE, speech.findViewById(R.id.voicesLabel).getVisibility());
        assertEquals(View.GONE, speech.findViewById(R.id.voices_spinner).getVisibility());
    }

    /**
     * No language is marked available here. Starting the engine shows the voice error toast and
     * closes the waiting dialog, and speech options still open.
     */
    @Test
    public void speechOptionsOpenAfterTheVoiceErrorWhenTheLanguageIsMissing() {
        MainView main = startMain();
        tap(main.findViewById(R.id.optionsBtn));
        tap(latest().findViewById(R.id.speechOptionsBtn));
        // Right after the tap, before the engine reports its start, the newest dialog is the
        // waiting one.
        Dialog wait = ShadowDialog.getLatestDialog();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(main.getString(R.string.errorWithVoiceOccurred), ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isShowing());
        AlertDialog speech = latest();
        assertTrue(speech.isShowing());
        tap(speech.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(tts.isShutdown());
    }

    /**
     * Info opens on the how-to-improve tab, whose links open system settings screens or the
     * options dialog. The how-to tab's links open the track list or the options.
     */
    @Test
    public void infoShowsThreeTabsWhoseLinksOpenTheirTargets() {
        MainView main = startMain();
        tap(main.findViewById(R.id.infoBtn));
        AlertDialog info = latest();
        ShadowTabHost tabs = shadowOf((TabHost) info.findViewById(R.id.tabhost));
        assertEquals("tagHowToImprove", tabs.getCurrentTabSpec().getTag());
        assertTrue(tabs.getSpecByTag("tagHashtag") != null && tabs.getSpecByTag("tagHowto") != null);
        String hashtag = ((TextView) info.findViewById(R.id.hashtag)).getText().toString();
        assertTrue(hashtag, hashtag.contains("#milescalls") && hashtag.contains("rate it here") && hashtag.contains("MC version v1.0"));

        TextView improve = info.findViewById(R.id.howToImprove);
        clickLink(improve, "GPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The GPS link also sets isUserChangedToGps.
        assertTrue(prefs.isUserChangedToGps());
        clickLink(improve, "date and time");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        clickLink(improve, "battery saving");
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        clickLink(improve, "advanced settings");
        // The advanced settings link opens the options dialog on tab 1.
        assertEquals(1, currentTab(latest()));

        TextView howto = info.findViewById(R.id.howto);
        clickLink(howto, "track list");
        assertEquals(TrackListView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickLink(howto, "options");
        assertEquals(0, currentTab(latest()));
    }

    /**
     * Returns from tracking twice with RESULT_OK. After each return the total of shown dialogs is
     * 1, so only the first return opened info, and the newest dialog is info with its hashtag
     * view.
     */
    @Test
    public void infoOpensByItselfOnlyAfterTheFirstReturnFromTracking() {
        MainView main = startMain();
        for (int i = 0; i < 2; i++) {
            main.startActivityForResult(new Intent(main, ShowMileageView.class), 42);
            Intent tracking = shadowOf(main).getNextStartedActivity();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            shadowOf(main).receiveResult(tracking, Activity.RESULT_OK, null);
            latest();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        }
        assertTrue(latest().findViewById(R.id.hashtag) != null);
    }

    /**
     * The first start schedules the prompt without showing it: interval 2 days, last shown now. At
     * 1.5 days since then nothing shows. At 2.5 days it shows, the interval grows to 6 and the
     * time is reset to now.
     */
    @Test
    public void ratePromptIsScheduledAtFirstStartAndShownOnceTheIntervalPassed() {
        startMain();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(2, prefs.getEvalIntervalDays());
        assertTrue(System.currentTimeMillis() - prefs.getLastEvalShownTs() < DAY);

        prefs.setEvalSchedule(System.currentTimeMillis() - DAY - DAY / 2, 2);
        startMain();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        prefs.setEvalSchedule(System.currentTimeMillis() - 2 * DAY - DAY / 2, 2);
        startMain();
        assertTrue(latest().findViewById(R.id.evalTxt) != null);
        assertEquals(6, prefs.getEvalIntervalDays());
        assertTrue(System.currentTimeMillis() - prefs.getLastEvalShownTs() < DAY);
    }

    /**
     * Don't show stores -2 and the link stores -1. After either one, showEvalDialog shows nothing
     * more, so the counts stay at 1 and 2.
     */
    @Test
    public void ratePromptNeverReturnsAfterDontShowOrTheLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs.setEvalSchedule(System.currentTimeMillis() - 3 * DAY, 2);
        RatePrompt.showEvalDialog(activity);
        tap(latest().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(-2, prefs.getLastEvalShownTs());
        RatePrompt.showEvalDialog(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prefs.setEvalSchedule(System.currentTimeMillis() - 3 * DAY, 2);
        RatePrompt.showEvalDialog(activity);
        AlertDialog rate = latest();
        clickLink((TextView) rate.findViewById(R.id.evalTxt), "here");
        // The link opens the app's market page and closes the prompt.
        assertEquals("market://details?id=com.fennetia.milescalls", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(-1, prefs.getLastEvalShownTs());
        assertFalse(rate.isShowing());
        RatePrompt.showEvalDialog(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * With a limit of 1 and one saved track, the next start warns, and OK opens the options on tab
     * 1. A further start adds no dialog beyond those two.
     */
    @Test
    public void reachingTheTrackLimitWarnsOnceAtNextStartAndItsButtonOpensAdvancedOptions() {
        prefs.setMaxTracks(1);
        new TripSaver(RuntimeEnvironment.getApplication()).insertTrack(TripSaverTest.trip(1000L, 1f), prefs);
        MainView main = startMain();
        AlertDialog warning = latest();
        assertEquals(main.getString(R.string.maxNumberTracksReached), shadowOf(warning).getMessage().toString());
        tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, currentTab(latest()));

        startMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Move mode 3 with the default setting shows speed, and setting 1 hides it. In mode 2, setting
     * 0 hides it and setting 2 shows it.
     */
    @Test
    public void velocityShowsWhenCyclingUnlessSetToNeverOrAlways() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        prefs.setCurrentMoveMode(3);
        assertTrue(prefs.shouldShowVelocity(context));
        prefs.setVelocityShow(1);
        assertFalse(prefs.shouldShowVelocity(context));
        prefs.setCurrentMoveMode(2);
        prefs.setVelocityShow(0);
        assertFalse(prefs.shouldShowVelocity(context));
        prefs.setVelocityShow(2);
        assertTrue(prefs.shouldShowVelocity(context));
    }
}
