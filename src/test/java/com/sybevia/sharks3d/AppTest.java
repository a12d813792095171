/*
 * Robolectric tests that start MainActivity and check orientation by screen size, that the
 * activity becomes current and sets up the store, the six selection cells and the about line, that
 * settings survive an activity restart, that a tap selects only a shark the store allows, and that
 * Settings stores the first default read for a key.
 */
package com.sybevia.sharks3d;

import static com.sybevia.sharks3d.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void installKeyStore() {
        // Runs before each test, ahead of the MainActivity start that sets up the store.
        AndroidKeyStoreProvider.install();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // are in place when the test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void phonesAreLockedToPortraitAndMainActivitySetsUpTheStore() {
        MainActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertSame(activity, SharksApplication.getCurrentActivity());
        assertTrue(((SharksApplication)RuntimeEnvironment.getApplication()).mInitStoreCalled);
    }

    /**
     * The large qualifier gives a tablet-sized screen, where the requested orientation stays
     * unspecified.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletsKeepTheirOrientation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start().getRequestedOrientation());
    }

    @Test
    public void mainScreenShowsTheSixSharksAndTheSettings() {
        MainActivity activity = start();
        ViewGroup cells = activity.findViewById(R.id.selectionLayout);
        // Cell 0 is the bull shark and cell 5 the great white.
        assertEquals(6, cells.getChildCount());
        assertEquals("Bull shark", text(cells.getChildAt(0), R.id.selectionCellName));
        assertEquals("Great white shark", text(cells.getChildAt(5), R.id.selectionCellName));
        assertEquals("Version 1.0 (1)", text(activity.getWindow().getDecorView(), R.id.aboutVersion));
    }

    @Test
    public void settingsScreenStoresAndShowsItsValues() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CompoundButton seaweeds = controller.get().findViewById(R.id.settingsSeaweeds);
        assertTrue(seaweeds.isChecked());
        // Even with false as the default this reads true, so showing the screen has already stored
        // the remoras default of true.
        assertTrue(Settings.getPrefs().getBoolean(Settings.remoras, false));
        seaweeds.performClick();
        ((CompoundButton)controller.get().findViewById(R.id.settingsCameraStatic)).performClick();
        // Each click is stored at once: seaweeds reads false, and the static camera button stores
        // cameraMode 0.
        assertFalse(Settings.getBoolean(Settings.seaweeds, true));
        assertEquals(0, Settings.getInt(Settings.cameraMode, 1));

        // A fresh activity must rebuild the switches from the stored values, as the old one's view
        // state is gone.
        controller.pause().stop().destroy();
        MainActivity activity = start();
        assertFalse(((CompoundButton)activity.findViewById(R.id.settingsSeaweeds)).isChecked());
        assertTrue(((CompoundButton)activity.findViewById(R.id.settingsCameraStatic)).isChecked());
        assertFalse(((CompoundButton)activity.findViewById(R.id.settingsCameraDynamic)).isChecked());
    }

    @Test
    public void aTapSelectsTheFreeBullSharkAndNotAPaidOne() {
        // Storing shark 3 first makes its cell start selected.
        Settings.putInt(Settings.sharkNumber, 3);
        ViewGroup cells = start().findViewById(R.id.selectionLayout);
        cells.getChildAt(1).performClick();
        // A tap on cell 1, a shark not bought here, leaves the stored selection at 3.
        assertEquals(3, Settings.getInt(Settings.sharkNumber, -1));
        assertTrue(cells.getChildAt(3).isSelected());

        cells.getChildAt(0).performClick();
        assertEquals(0, Settings.getInt(Settings.sharkNumber, -1));
        assertTrue(cells.getChildAt(0).isSelected());
        assertFalse(cells.getChildAt(3).isSelected());
        int textColor = RuntimeEnvironment.getApplication().getColor(R.color.textColor);
        assertEquals(textColor, ((TextView)cells.getChildAt(0).findViewById(R.id.selectionCellName)).getCurrentTextColor());
    }

    @Test
    public void settingsStoreTheFirstDefaultReadForAKey() {
        assertFalse(Settings.getPrefs().contains("key"));
        assertEquals(5, Settings.getInt("key", 5));
        // The first read stored 5, so this read with default 7 still gets 5.
        assertEquals(5, Settings.getInt("key", 7));
        assertEquals("a", Settings.getString("text", "a"));
        // getString stores its default too, as the raw preferences show.
        assertEquals("a", Settings.getPrefs().getString("text", null));
    }
}
