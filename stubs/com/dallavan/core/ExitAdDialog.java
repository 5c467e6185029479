// Stand-in for the ad library's exit dialog with a native ad: no ad network here.
package com.dallavan.core;

import android.app.Activity;

/**
 * Exit dialog holding a native ad, built by {@link Builder}. With no ad network, its ad never
 * loads, so it is never shown.
 */
public class ExitAdDialog {

    private ExitAdDialog() {
    }

    /**
     * Always false: nothing loads here.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the dialog with its ad. Only a loaded dialog is shown, and nothing loads here.
     */
    public void show() {
    }

    /**
     * Builder of the exit dialog.
     */
    public static class Builder {

        public Builder(Activity activity, String adUnitId, Runnable onExit) {
        }

        public Builder setAutoClose(boolean autoClose) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            return this;
        }

        public Builder setLayout(int layoutRes) {
            return this;
        }

        public ExitAdDialog build() {
            return new ExitAdDialog();
        }
    }
}
