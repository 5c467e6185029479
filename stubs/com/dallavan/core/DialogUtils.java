// Stand-in for the ad library's permission dialog helper.
package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialogs shared by the screens.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Says that storage access is needed. The positive button opens this app's settings, started
     * for a result with requestCode; the negative button calls onCancel.
     */
    public static void showDialog(Activity activity, int requestCode, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("This app needs storage access to read and save videos. Allow it in Settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }
}
