/*
 * Checks that PhotoMatcher.tagPhotos marks a trip as stopped when a listed photo fits it in size,
 * time and folder. Three one-hour trips two hours apart are passed newest first. Photos placed
 * inside, between and at the edge of the trips decide which trips get marked: the older and newer
 * trips are, the middle one is not.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoMatcherTest {
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
    }

    @Test
    public void tripIsMarkedOnlyForALargeCameraPhotoTakenFromItsStartToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        long t = 1600000000000L;
        Trip newer = new Trip(3, "newer", t + 5 * HOUR, 1, 0, t + 4 * HOUR, HOUR);
        Trip middle = new Trip(2, "middle", t + 3 * HOUR, 1, 0, t + 2 * HOUR, HOUR);
        Trip older = new Trip(1, "older", t + HOUR, 1, 0, t, HOUR);
        File camera = new File(app.getFilesDir(), "DCIM");
        // Half an hour into the older trip, at the full 100000 bytes, so the older trip is marked.
        TestSupport.addPhoto(camera, "in_older.jpg", 100000, t + HOUR / 2);
        // One minute after the older trip ends and almost an hour before the middle one starts, so
        // it fits neither.
        TestSupport.addPhoto(camera, "between.jpg", 100000, t + HOUR + 60000);
        // One byte short of the other photos' size but inside the middle trip, which must stay
        // unmarked.
        TestSupport.addPhoto(camera, "small.jpg", 99999, t + 5 * HOUR / 2);
        // Right size and time for the middle trip, but kept in a WhatsApp folder rather than the
        // camera folder.
        TestSupport.addPhoto(new File(app.getFilesDir(), "WhatsApp"), "sent.jpg", 100000, t + 5 * HOUR / 2);
        // Exactly at the newer trip's end, so a photo taken at the end instant still counts.
        TestSupport.addPhoto(camera, "at_end.png", 100000, t + 5 * HOUR);

        PhotoMatcher.tagPhotos(Arrays.asList(newer, middle, older), app);

        assertTrue(older.isStopped());
        assertFalse(middle.isStopped());
        assertTrue(newer.isStopped());
    }
}
