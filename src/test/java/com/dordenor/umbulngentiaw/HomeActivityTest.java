/*
 * Checks the home launcher: it lists one row per section, in the order of the titles array, and
 * choosing the Audio198339 section opens that screen without finishing it.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherListsEachSectionByTitle() {
        HomeActivity home = AppStart.home().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        ListAdapter rows = home.getListView().getAdapter();
        // There are 37 sections; titles and class names are parallel arrays indexed by row.
        assertEquals(37, classes.length);
        assertEquals(classes.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows.getItem(i));
        }
    }

    @Test
    public void choosingAudio198339OpensTheAudioScreen() {
        Audio198339 audio = AppStart.openAudioScreen();
        // The opened activity's own intent names the audio class.
        assertEquals(Audio198339.class.getName(), audio.getIntent().getComponent().getClassName());
        assertFalse(audio.isFinishing());
    }
}
