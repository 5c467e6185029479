/*
 * Starts SplashScreen through LaunchApp.startSplash with storage granted or not, then checks where
 * it leads. Granted must start MainActivity and finish; denied must keep the splash open behind a
 * dialog until its Cancel is pressed.
 */
package com.dallavan.videoeditorv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.videoeditorv2.LaunchApp;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Storage granted opens MainActivity once; denied shows a dialog whose Cancel finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantedOpensMainOnce() {
        SplashScreen splash = LaunchApp.startSplash(true).get();
        // The second call returns null only if exactly one activity was started, so MainActivity
        // is opened once.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedAsksAndCancelFinishes() {
        SplashScreen splash = LaunchApp.startSplash(false).get();
        // Without the grant, Dexter starts its own activity; building it from that intent lets the
        // test answer its permission request with both permissions denied, as a user would.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The denial alone must not finish the splash; only the dialog's negative button does.
        assertFalse(splash.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
