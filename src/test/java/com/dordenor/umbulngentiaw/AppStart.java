package com.dordenor.umbulngentiaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test harness: starts the app from its launcher and opens its sections as a user does. */
final class AppStart {
    private AppStart() {
    }

    /** The launcher, built and set up. */
    static ActivityController<HomeActivity> home() {
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Clicks the home screen's row of the given activity_000_classes entry, e.g. "Pdf45100". */
    static void choose(HomeActivity home, String entry) {
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(entry);
        ListView list = home.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * From the home screen: clicks the Audio198339 row, registers AudioService's and
     * AudioCacheService's binders for bindService, builds Audio198339 with the started intent,
     * sets it up and idles the main looper so that both connections arrive.
     */
    static Audio198339 openAudioScreen() {
        return openAudioScreenController().get();
    }

    /** As openAudioScreen, keeping the screen's controller for its later lifecycle steps. */
    static ActivityController<Audio198339> openAudioScreenController() {
        HomeActivity home = home().get();
        choose(home, "Audio198339");
        Intent started = shadowOf(home).getNextStartedActivity();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keeps one default binder: AudioService's is bound to the screen's START intent and
        // to the plain one, AudioCacheService's is the default for every other bindService
        IBinder player = Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(app, AudioService.class));
        for (Intent bind : new Intent[] {new Intent(app, AudioService.class),
                new Intent("com.dordenor.umbulngentiaw.audio.action.START", null, app, AudioService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioService.class), player);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get()
                        .onBind(new Intent(app, AudioCacheService.class)));
        ActivityController<Audio198339> audio = Robolectric.buildActivity(Audio198339.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return audio;
    }

    /** Long-presses the row and picks the titled item of the track menu; false if the menu lacks it. */
    static boolean chooseTrackMenuItem(Audio198339 audio, int position, int title) {
        audio.recyclerView.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (audio.getString(title).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }
}
