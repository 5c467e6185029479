/*
 * Base activity for the editor's screens. On creation it builds an FFmpegRunner, inflates the
 * layout the subclass names, asks for read and write external storage through Dexter, and attaches
 * listeners to the runner. If either permission is refused, a dialog appears whose button finishes
 * the activity, and a result carrying PERMISSION_REQUEST_CODE runs the permission request again.
 * showFragment is the shared way subclasses put a fragment into view_container with a back-stack
 * entry.
 */
package com.dallavan.videoeditorv2.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.audio.convert.BaseFragment;
import app.ffmpeg.android.exec.ConvertListener;
import app.ffmpeg.android.exec.FFmpegRunner;
import app.ffmpeg.android.exec.error.FFmpegException;

import com.dallavan.core.DialogUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lachkar.edit_video.maker.lachkar.R;

import java.util.List;

public abstract class AbsActivity extends AppCompatActivity {

    /**
     * Passed to the exit dialog and matched in onActivityResult, so the permission request runs
     * again when that code comes back.
     */
    private static final int PERMISSION_REQUEST_CODE = 231;

    /**
     * Null until onCreate assigns it, which happens before setupSdkCallbacks reads it.
     */
    private FFmpegRunner ffmpegRunner;

    private void requestStoragePermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Both permissions are judged together, so denying only the write permission still
                // leads to the exit dialog.
                if (!report.areAllPermissionsGranted()) {
                    showExitDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Goes straight on with the system prompt, with no rationale of this activity's
                // own.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Each addListener call has its own try, so an FFmpegException from the first still lets the
     * second listener be added.
     */
    private void setupSdkCallbacks() {
        try {
            ffmpegRunner.addListener(new ConvertListener() {
                @Override
                public void onComplete() {

                }
            });
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
        try {
            ffmpegRunner.addListener(new ConvertListener() {
            });
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
    }


    private void showExitDialog() {
        DialogUtils.showDialog(this, PERMISSION_REQUEST_CODE, (dialogInterface, i) -> {
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-running the check means a user who comes back without granting meets the exit dialog
        // again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            requestStoragePermissions();
        }
    }

    /**
     * ffmpegRunner must be assigned before setupSdkCallbacks, which uses it.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ffmpegRunner = FFmpegRunner.create(this);
        // The layout comes from the subclass's getLayoutResId and must contain view_container for
        // showFragment to work.
        setContentView(getLayoutResId());
        requestStoragePermissions();
        setupSdkCallbacks();
    }

    public abstract int getLayoutResId();

    public void showFragment(BaseFragment fragment) {
        // commit() throws IllegalStateException once the state has been saved. The catch retries
        // with commitAllowingStateLoss, whose change can be lost if the activity is later
        // restored.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.view_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            e.printStackTrace();
        }
    }

}
