/*
 * Builds MainView with fresh preferences and checks which mode and tool buttons it shows, with
 * winter sports off and on. Native graphics mode lets the decor view be drawn into a real bitmap.
 * The bitmap is saved as a PNG in the working directory's target folder. collectTexts then walks
 * the view tree and prints every visible, non-empty text.
 */
package com.fennetia.milescalls.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users would here: MainView through its lifecycle. Also writes
 * target/main_view.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewStartTest {

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so returning here skips its children as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children in order, so the printed texts follow the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void mainScreenShowsModeButtonsAndTools() throws Exception {
        MainView activity = Robolectric.buildActivity(MainView.class).setup().get();

        int[] shown = {R.id.startTrackingWalkBtn, R.id.startTrackingRunBtn, R.id.startTrackingBicycleBtn,
                R.id.stackBtn, R.id.optionsBtn, R.id.infoBtn, R.id.shareBtn};
        for (int id : shown) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.startTrackingSkiingBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.startTrackingCrosscountrySkiingBtn).getVisibility());
        // With reset preferences the resume button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.resumeBtn).getVisibility());

        View root = activity.getWindow().getDecorView();
        // Sized to the decor view as setup laid it out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File target = new File(System.getProperty("user.dir"), "target");
        // FileOutputStream does not create folders, so target must already exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream(new File(target, "main_view.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen texts:\n" + texts);
    }

    @Test
    public void winterSportsButtonsShowWhenTurnedOn() {
        // The flag is set before the activity is built, so the screen sees it during start-up.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setWintersports(true);
        MainView activity = Robolectric.buildActivity(MainView.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startTrackingSkiingBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startTrackingCrosscountrySkiingBtn).getVisibility());
    }
}
