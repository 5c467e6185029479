/*
 * Launch screen that lets the user go on only with both storage permissions. Once they are
 * granted, it loads an interstitial through Tracker, and whichever of the load or failure
 * callbacks comes first starts MainActivity and finishes the splash. mayNavigate makes sure this
 * happens just once. When a permission is denied, a dialog offers the app's settings page, after
 * which permissions are checked again, or Cancel, which finishes the splash.
 */
package com.dallavan.videoeditorv2.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.audio.util.Logger;

import com.dallavan.core.AdLoadListener;
import com.dallavan.core.Tracker;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lachkar.edit_video.maker.lachkar.R;

import java.util.List;

public class SplashScreen extends AppCompatActivity {
    private static final int REQUEST_CODE_SETTINGS = 123;
    /**
     * One-shot guard that the first ad callback clears, so a later callback cannot start
     * MainActivity a second time.
     */
    private boolean mayNavigate = true;
    private InterstitialAd interstitialAd;

    private void requestStoragePermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // In this class the ad load, and with it the move to MainActivity, starts only
                // after both permissions are granted.
                if (report.areAllPermissionsGranted()) {
                    loadFullScreenAd();
                } else {
                    showPermissionRationale();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }

    // Opens the main screen once the ad has loaded or failed, but only once.
    private void loadFullScreenAd() {
        // Nothing here sets a time limit, so navigation waits for onAdLoaded or onAdFailed.
        Tracker.loadInterstitial(this, getString(R.string.admod_full_id), new AdLoadListener.Callback() {
            @Override
            public void onAdLoaded() {
                Logger.log("xxx onLoaded");
                if (mayNavigate) {
                    mayNavigate = false;
                    goToMain();
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                Logger.log("xxx onLoaded");
                if (mayNavigate) {
                    mayNavigate = false;
                    goToMain();
                }
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's package name opens this app's own details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Started for a result so that returning from settings reaches onActivityResult with
        // REQUEST_CODE_SETTINGS.
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msg_need_permission));
        builder.setMessage((getString(R.string.msg_need_write_setting_permission)));
        builder.setPositiveButton(getString(R.string.goto_settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openAppSettings();
                    }

                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancel closes the splash without ever opening MainActivity.
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, because the fresh permission check decides whether to go on or
        // show the dialog again.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            requestStoragePermissions();
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        requestStoragePermissions();
    }

    protected void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing the splash means Back from MainActivity does not return here.
        finish();
    }

}
