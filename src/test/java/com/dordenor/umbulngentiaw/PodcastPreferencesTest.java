/*
 * One test that opens the preferences screen from the home screen's options menu and checks its
 * toolbar title and its default play mode, STREAM. It then picks the second choice in the
 * play-mode dialog, which must be stored as DOWNLOAD_AND_PLAY. Last, it clicks the toolbar's up
 * button, which must finish the screen.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void chosenPlayModeIsKeptAndUpClosesTheScreen() {
        HomeActivity home = AppStart.home().get();
        shadowOf(home).clickMenuItem(R.string.options_menu_preferences);
        // The screen is built from the intent the home screen started, and setup takes it through
        // to resumed.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets work posted during start-up finish before the toolbar title is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = preferences.findViewById(R.id.toolbar);
        assertEquals(preferences.getString(R.string.options_menu_preferences), toolbar.getTitle());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        // The user opens DEFAULT_PLAY_MODE and picks "Download and play".
        ListView list = preferences.findViewById(android.R.id.list);
        // Row 0 is the play-mode preference; getView supplies a row view for the click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 in the choice list is "Download and play".
        choices.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(preferences));

        // The up button is found as the toolbar's ImageButton child rather than by an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(preferences.isFinishing());
    }
}
