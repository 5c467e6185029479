/*
 * Main screen that hosts the fragments, a banner and an exit ad, and follows conversions run by
 * ConvertService. A receiver registered in onCreate reacts to start and stop broadcasts. On start
 * it opens a progress dialog and creates the public static progressHandler, and MSG_PROGRESS
 * messages sent through that handler update the dialog. On stop, a success opens
 * ConvertedListFragment, then the dialog closes and an interstitial may show. onStop and onResume
 * keep isInBackground current so no ad is shown while the screen is stopped, and onDestroy
 * unregisters the receiver and clears the handler.
 */
package com.dallavan.videoeditorv2.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.audio.convert.ConvertedListFragment;
import app.audio.convert.HomeFragment;
import videoeditor.app.base.fragment.PreviewFragment;
import videoeditor.app.base.fragment.ToolFragment;
import app.audio.util.FileUtils;
import app.audio.util.Logger;

import com.dallavan.core.BannerAds;
import com.dallavan.core.ExitAdDialog;
import com.dallavan.core.SessionManager;
import com.dallavan.core.Tracker;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.lachkar.edit_video.maker.lachkar.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends AbsActivity {
    /**
     * Message.what for a progress update; obj must be an Integer, because the handler casts it
     * with (int).
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISHED = 2;
    /**
     * Public static flag that the cancel button sets to 1.
     */
    public static int stopRequested;
    /**
     * Built again whenever a progress dialog opens and set to null in onDestroy, so anyone posting
     * to it has to check for null.
     */
    public static Handler progressHandler;

    private AlertDialog.Builder progressDialogBuilder;
    private AlertDialog progressDialog;

    private TextView percentText;
    private TextView progressText;
    private MaterialProgressBar progressBar;

    private ExitAdDialog exitAd;
    private boolean isInBackground = false;

    /**
     * Keeps the dialog's text views and bar in fields so the handler can update them.
     * setCancelable(false) stops Back and outside taps from closing it, which leaves the cancel
     * button and handleConvertFinished as the ways it closes.
     */
    private void showProgressDialog(final int nbTasks) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            stopRequested = 1;
            // Tells ConvertService to stop by sending an intent with the stop action and extra,
            // rather than binding to the service.
            startService(new Intent(MainActivity.this, ConvertService.class)
                    .setAction("action_stop_convert")
                    .putExtra("extra_stop_convert", true));
            progressDialog.dismiss();
        });
        progressText = dialogView.findViewById(R.id.tv_progress);
        percentText = dialogView.findViewById(R.id.tv_percent);
        progressBar = dialogView.findViewById(R.id.progressBar2);

        TextView tvSaving = dialogView.findViewById(R.id.tv_saving);
        tvSaving.setText(getString(R.string.progress_dialog_saving));

        progressDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        progressDialogBuilder.setView(dialogView);
        progressDialog = progressDialogBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void registerConvertReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_convert_started");
        // The stop action is matched literally as written here, and the switch in convertReceiver
        // must use the same spelling.
        intentFilter.addAction("acction_convert_stopped");
        intentFilter.addAction("close_keyboard");
        intentFilter.addAction("action_back_video_editor");
        // Registered once for each onCreate and unregistered in onDestroy.
        registerReceiver(convertReceiver, intentFilter);
    }

    private FrameLayout bannerContainer;


    private void loadBannerAd() {
        bannerContainer = findViewById(R.id.fl_ad_banner);
        BannerAds.create(this, bannerContainer)
                .setAdUnitId(getString(R.string.admod_banner_id))
                .load();
    }

    private void setupExitAd() {
        Tracker.showInterstitial();
        // onBackPressed reads exitAd without a null check, so it must be built here before any
        // Back press; its callback finishes the activity.
        exitAd = new ExitAdDialog.Builder(this, getString(R.string.admod_native_id), () -> finish())
                .setAutoClose(false)
                .setCancelable(false)
                .setLayout(R.layout.dialog_exit_app)
                .build();
    }

    // Reopens the progress dialog when a conversion is still running.
    private void resumeProgressIfConverting() {
        // After a recreation the old dialog and handler belonged to the destroyed instance, so
        // both are rebuilt while the service is still running.
        if (FileUtils.isServiceRunning(ConvertService.class, this)) {
            showProgressDialog(1);
            createProgressHandler();
        }
    }

    @SuppressLint("HandlerLeak")
    private void createProgressHandler() {
        // A Handler built without a Looper binds to the calling thread's looper, which is the main
        // thread here. As an inner class it holds this activity, and the lint warning for that is
        // suppressed.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Updates only while the dialog is showing. For obj 42 the texts become "42%" and
                // "42/100" and the bar is set to 42; other what values are ignored.
                if (msg.what == MSG_PROGRESS) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            if (percentText != null) {
                                percentText.setText(msg.obj + "%");
                            }
                            if (progressText != null) {
                                progressText.setText(msg.obj + "/100");
                            }
                            if (progressBar != null) {
                                progressBar.setProgress((int) msg.obj);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(" 1111111 request code ringtone " + requestCode + "___" + resultCode);
        // A result with request code 323 is turned into an
        // "allow_request_permission_write_setting" broadcast for any receiver registered for that
        // action.
        if (requestCode == 323) {
            sendBroadcast(new Intent("allow_request_permission_write_setting"));
        }

    }

    /**
     * Preview and tool fragments in view_container1 are popped first. On HomeFragment, Back shows
     * the exit dialog when its ad is loaded, and otherwise finishes the activity.
     */
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_container1);
        if (fragment != null) {
            if (fragment instanceof PreviewFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
            if (fragment instanceof ToolFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.view_container);
        if (mainFragment instanceof HomeFragment) {
            if (exitAd.isLoaded()) {
                exitAd.show();
            } else {
                finish();
            }
            return;
        }
        if (mainFragment instanceof ConvertedListFragment) {
            // popBackStack only queues the pop, so the count stays the same during the loop and
            // one pop is queued for each entry present at the start. HomeFragment is then added as
            // a new entry.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                getSupportFragmentManager().popBackStack();
            }
            showFragment(HomeFragment.newInstance());
            return;
        }

        // Without a super call, Back does nothing here when the back stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The exit ad is set up first because onBackPressed depends on it. The banner can be
        // looked up because AbsActivity.onCreate has already set the layout.
        setupExitAd();
        loadBannerAd();
        // After a recreation the fragment manager restores its fragments, so HomeFragment is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            Logger.log("aaaaaaaaaaaaaaa2222222222222222221");

            showFragment(HomeFragment.newInstance());
        }
        resumeProgressIfConverting();
        registerConvertReceiver();
        Logger.log("xxx " + FileUtils.format(", 420x425 ffffffffffffffff      , 324x24"));
    }


    protected void onDestroy() {
        SessionManager.getInstance().end();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps
            // onDestroy going.
            unregisterReceiver(convertReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Tracker.destroy();
        // Clearing the static handler stops later messages from reaching views of the destroyed
        // activity.
        progressHandler = null;
        super.onDestroy();
    }

    private BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so this runs on the main thread and can touch views
            // and fragments directly.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "action_convert_started":
                        showProgressDialog(1);
                        createProgressHandler();
                        break;
                    case "acction_convert_stopped":
                        // On success the tab index (default 0) is passed to ConvertedListFragment
                        // under "open_fragment"; a failure skips the fragment.
                        boolean isSuccess = intent.getBooleanExtra("extra_is_success_create_file", false);
                        if (isSuccess) {
                            try {
                                Bundle bundle = new Bundle();
                                int openTab = intent.getIntExtra("extra_open_tab_studio", 0);
                                bundle.putInt("open_fragment", openTab);
                                showFragment(ConvertedListFragment.newInstance(bundle));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for both outcomes, so the progress dialog closes even when the file
                        // was not created.
                        handleConvertFinished(isSuccess);
                        break;
                    case "close_keyboard":
                        FileUtils.hideKeyboard(MainActivity.this);
                        break;
                    case "action_back_video_editor":
                        getSupportFragmentManager().popBackStack();
                        break;
                }
            }
        }
    };

    protected void onPause() {
        super.onPause();

    }

    protected void onResume() {
        super.onResume();
        isInBackground = false;

    }

    protected void onStop() {
        // isInBackground stays true from onStop until the next onResume.
        isInBackground = true;
        super.onStop();
    }

    private void handleConvertFinished(boolean isSuccess) {
        try {
            // Nulling the field means a second finish broadcast finds no dialog and does not
            // dismiss again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSuccess) {
            return;
        }
        showInterstitialAd(true);
    }

    public void showInterstitialAd(boolean force) {
        // The background check comes first, so even a forced ad is skipped while the screen is
        // stopped.
        if (isInBackground) {
            return;
        }
        if (force) {
            Tracker.showInterstitial();
        } else {
            // Without force, the ad is shown about every second time.
            if (System.currentTimeMillis() % 2 == 0) {
                Tracker.showInterstitial();
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }
}
