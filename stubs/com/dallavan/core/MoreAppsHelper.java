// Stand-in for the ad library's "more apps" promotion: no list of apps here; the store link works.
package com.dallavan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

/**
 * Promotes other apps. There is no list of apps to show here; openStore opens an app's store page.
 */
public final class MoreAppsHelper {

    private MoreAppsHelper() {
    }

    /**
     * Nothing to show: there is no list of apps here.
     */
    public static void showDialog(FragmentManager fragmentManager) {
    }

    /**
     * Opens the store page of the app with the given package id.
     */
    public static void openStore(Context context, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
