/*
 * Robolectric tests of the measure unit in AppPreferences. A unit that was set is read back as
 * stored, and with none stored the default follows the default Locale: 2 for the US, 1 for
 * Germany.
 */
package com.fennetia.milescalls;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    /**
     * The JVM-wide default locale, captured at construction and restored after each test because
     * the second test changes it.
     */
    private final Locale saved = Locale.getDefault();

    @Before
    public void setUp() {
        // Clears stored values so no unit is left from an earlier test.
        TestSupport.resetPreferences();
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void measureUnitIsStoredAndReadBackBothWays() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setMeasureUnit(2);
        assertEquals(2, prefs.getMeasureUnit());
        prefs.setMeasureUnit(1);
        assertEquals(1, prefs.getMeasureUnit());
    }

    @Test
    public void defaultUnitIsMilesOnlyInMilesCountries() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        Locale.setDefault(Locale.US);
        assertEquals(2, prefs.getMeasureUnit());
        Locale.setDefault(Locale.GERMANY);
        assertEquals(1, prefs.getMeasureUnit());
    }
}
