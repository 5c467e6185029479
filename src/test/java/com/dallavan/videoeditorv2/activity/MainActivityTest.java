/*
 * Each test starts the app fresh through LaunchApp.startApp, then drives MainActivity with clicks,
 * Back presses and broadcasts, and reads the fragment in view_container to learn which screen is
 * shown. Every helper idles the main looper after acting, because fragment changes and broadcast
 * receivers run from posted work and would not be visible yet otherwise. The tests cover the
 * conversion progress dialog and its Cancel, the home buttons and toolbar items, the My Studio
 * tabs over database rows, and the saved folder setting.
 */
package com.dallavan.videoeditorv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.convert.ConvertedListFragment;
import app.audio.convert.HomeFragment;
import app.audio.convert.PickVideoFragment;
import app.audio.convert.SelectVideoFragment;
import app.audio.convert.SettingsFragment;
import app.audio.database.VideoDatabase;
import app.audio.util.Preferences;

import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.google.android.material.tabs.TabLayout;
import com.lachkar.edit_video.maker.lachkar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Main screen, home menu, My Studio and settings, from a started app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set when each test instance is created, so every test gets its own started MainActivity with
     * Home showing.
     */
    private MainActivity main = LaunchApp.startApp();

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    /**
     * Returns the screen shown after the click, so a caller can trigger navigation and check where
     * it led in one call.
     */
    private Fragment tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        main.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainShowsHomeAndConversionProgress() {
        assertTrue(shown() instanceof HomeFragment);
        // The start broadcast opens the progress dialog, taken as the latest dialog; a message
        // with what 1 and obj 42 on progressHandler must then read "42%".
        send(new Intent("action_convert_started"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        MainActivity.progressHandler.obtainMessage(1, 42).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42%", ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString());
        // Cancel must start ConvertService with action_stop_convert and close the dialog itself,
        // without waiting for a stop broadcast.
        dialog.findViewById(R.id.tv_cancel).performClick();
        Intent stop = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("action_stop_convert", stop.getAction());
        assertEquals(ConvertService.class.getName(), stop.getComponent().getClassName());
        assertFalse(dialog.isShowing());

        send(new Intent("action_convert_started"));
        // A successful stop with extra_open_tab_studio 2 hides the dialog and opens My Studio with
        // tab index 2 selected.
        send(new Intent("acction_convert_stopped").putExtra("extra_is_success_create_file", true)
                .putExtra("extra_open_tab_studio", 2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TabLayout tabs = ((ConvertedListFragment) shown()).findView(R.id.tab_converted);
        assertEquals(2, tabs.getSelectedTabPosition());
        back();
        assertTrue(shown() instanceof HomeFragment);
        // No exit ad loads here, so Back on Home leaves the app.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        // The index into this array is the "actrion" argument each button passes to
        // PickVideoFragment: video editor 0, speed 1, mp3 convert 2.
        int[] tools = {R.id.iv_video_editor, R.id.iv_speed, R.id.iv_mp3_convert};
        for (int action = 0; action < 3; action++) {
            assertEquals(action, ((PickVideoFragment) tap(tools[action])).requireArguments().getInt("actrion"));
            back();
        }
        assertTrue(tap(R.id.iv_merger) instanceof SelectVideoFragment);
        back();
        assertTrue(tap(R.id.iv_my_studio) instanceof ConvertedListFragment);
        back();
        assertTrue(tap(R.id.item_setting) instanceof SettingsFragment);
        back();
        // item_ads leaves Home in place, so no Back follows it.
        assertTrue(tap(R.id.item_ads) instanceof HomeFragment);
        // More apps leaves through an ACTION_VIEW activity intent rather than a fragment.
        tap(R.id.iv_more_app);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void studioListsRecordedFilesByTab() {
        VideoDatabase database = VideoDatabase.getInstance(main);
        // The fifth argument is the row's type, which matches the tab index that lists it: clip 0,
        // song 1, anim 2.
        database.insertVideo("clip", "/v/clip.mp4", 5000, "100", 0, "320x240", null);
        database.insertVideo("song", "/v/song.mp3", 5000, "100", 1, null, null);
        database.insertVideo("anim", "/v/anim.gif", 5000, "100", 2, "480x360", null);
        ConvertedListFragment studio = (ConvertedListFragment) tap(R.id.iv_my_studio);
        ListView list = studio.findView(R.id.lv_converted);
        TabLayout tabs = studio.findView(R.id.tab_converted);
        String[] names = {"clip", "song", "anim"};
        // After each tab switch the list must hold exactly one title, the one of that tab's type,
        // names[tab].
        for (int tab = 2; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            assertEquals(1, list.getCount());
            assertEquals(names[tab], list.getItemAtPosition(0));
        }
    }

    @Test
    public void settingsFolderIsWhatConvertersRead() {
        // Clearing the Preferences singleton makes the settings screen read through a new
        // instance, so the default folder below is what it shows.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        EditText folder = ((SettingsFragment) tap(R.id.item_setting)).findView(R.id.edt_save_folder);
        String saved = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoEditor/";
        assertEquals(saved, folder.getText().toString());
        for (String typed : new String[]{"/sdcard/Clips", " ", "/sdcard/Movies/"}) {
            folder.setText(typed);
            main.findViewById(R.id.btn_save).performClick();
            // Expected value: blank input keeps the last saved folder, and any other input gains a
            // trailing slash if it lacks one; "/sdcard/Clips" saves "/sdcard/Clips/", " " keeps
            // that, "/sdcard/Movies/" is saved as typed.
            saved = typed.trim().isEmpty() ? saved : typed.endsWith("/") ? typed : typed + "/";
            assertEquals(saved, Preferences.getInstance().get("local_save_file", String.class, null));
        }
    }
}
