/*
 * Drives a MainView built through setup with fresh preferences, and reads the results from the
 * AppPreferences singleton and from the views. The winter sports helper opens the popup from the
 * daydream icon, then calls the popup's item listener with the found item in place of a tap. Long
 * presses and the share button act on the views themselves. The controller's pause and resume show
 * that the long-press count starts again on each visit.
 */
package com.fennetia.milescalls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

/** The main screen's winter sports menu, the long presses on its icon and its share button. */
@RunWith(RobolectricTestRunner.class)
public class MainViewExtrasTest {
    /**
     * Taken after the reset, so it reads the instance created for this test.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void pickWinterSports(MainView main) {
        main.findViewById(R.id.daydream_icon).performClick();
        // The popup just opened by the click is the latest one the shadow has recorded.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(R.id.winterSports);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    @Test
    public void winterSportsMenuTogglesTheSkiButtonsAndRemembersTheChoice() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        pickWinterSports(main);
        // The choice is stored in the preferences as well as shown by the ski buttons.
        assertTrue(prefs.isWintersports());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startTrackingSkiingBtn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startTrackingCrosscountrySkiingBtn).getVisibility());

        // A second pick of the same item turns winter sports off again.
        pickWinterSports(main);
        assertFalse(prefs.isWintersports());
        assertEquals(View.GONE, main.findViewById(R.id.startTrackingSkiingBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.startTrackingCrosscountrySkiingBtn).getVisibility());
    }

    @Test
    public void threeLongPressesOnTheIconInOneVisitToggleCollectingAllFixes() {
        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        View icon = controller.get().findViewById(R.id.mc_icon);
        icon.performLongClick();
        icon.performLongClick();
        // Pausing and resuming ends the visit, so the two presses before it do not count toward
        // the three.
        controller.pause().resume();
        icon.performLongClick();
        // One press since the resume is not enough.
        assertFalse(prefs.isCollectAll());
        icon.performLongClick();
        icon.performLongClick();
        // The third press since the resume switches collecting all fixes on.
        assertTrue(prefs.isCollectAll());
    }

    @Test
    public void shareOffersTheAppLinkThroughAChooser() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // Runs main-thread tasks due within the next two seconds, so work the screen posts with a
        // delay is done before the share tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the store link built from the app's package id.
        assertEquals("http://play.google.com/store/apps/details?id=com.fennetia.milescalls", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("MilesCalls for Android"));
    }
}
