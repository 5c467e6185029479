package com.dallavan.videoeditorv2;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.activity.SplashScreen;
import com.karumi.dexter.Dexter;
import com.lachkar.edit_video.maker.lachkar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user would: SplashScreen with storage granted, then MainActivity, and prints
 * what the home screen shows. Run it with {@code mvn -q -o test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Starts SplashScreen, storage granted or not, and runs what it posts. Dexter's one request at
     * a time is reset first; with storage granted, Dexter answers without its own screen.
     */
    public static ActivityController<SplashScreen> startSplash(boolean granted) {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        }
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /**
     * Follows SplashScreen, storage granted, to the MainActivity it starts.
     */
    public static MainActivity startApp() {
        startSplash(true);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launch() {
        MainActivity main = startApp();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Screen: " + main.getSupportFragmentManager().findFragmentById(R.id.view_container));
        System.out.println("Toolbar title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Toolbar item: " + menu.getItem(i).getTitle());
        }
        int[] buttons = {R.id.iv_video_editor, R.id.iv_my_studio, R.id.iv_speed, R.id.iv_merger,
                R.id.iv_more_app, R.id.iv_mp3_convert};
        for (int id : buttons) {
            ViewGroup cell = (ViewGroup) main.findViewById(id).getParent();
            System.out.println("Button: " + ((TextView) cell.getChildAt(1)).getText());
        }
    }
}
