package com.dallavan.videoeditorv2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.io.File;

import app.audio.database.VideoDatabase;
import app.audio.util.FileUtils;
import app.audio.util.Logger;
import app.audio.util.MediaScanner;
import app.ffmpeg.android.exec.FFmpegListener;
import app.ffmpeg.android.exec.FFmpegRunner;
import app.ffmpeg.android.exec.error.FFmpegException;

import com.dallavan.videoeditorv2.activity.MainActivity;

/**
 * Runs one ffmpeg command handed over by a converter screen. It broadcasts the start, sends the
 * percent to MainActivity.progressHandler, and on success records the new file in VideoDatabase,
 * scans it and broadcasts the stop with the My Studio tab to open. "action_stop_convert" kills
 * ffmpeg and deletes the partial file.
 */
public class ConvertService extends Service {
    private static final int MSG_PROGRESS = 1;

    private static final int TYPE_TRIM = 0;
    private static final int TYPE_GIF = 1;
    private static final int TYPE_ADD_MUSIC = 2;
    private static final int TYPE_AUDIO = 4;

    private String title;
    private String newPath;
    private int typeConvert;
    /**
     * Passed to FileUtils.getProgressTime: the source length in ms for add music, otherwise the
     * destination length in seconds, as runFfmpegSave in TrimVideoFragment does.
     */
    private long progressTotal;
    private float destinationSeconds;
    /**
     * Set by the stop action, so a killed run records nothing and broadcasts no second stop.
     */
    private boolean stopped;
    /**
     * A file that already stood at the output path is not ffmpeg's partial output: it stays.
     */
    private boolean outputExisted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case "action_convert":
                startConvert(intent);
                break;
            case "action_stop_convert":
                stopConvert();
                break;
        }
        return START_NOT_STICKY;
    }

    private void startConvert(Intent intent) {
        String[] command = intent.getStringArrayExtra("extra_command_execute");
        title = intent.getStringExtra("extra_video_title");
        newPath = intent.getStringExtra("extra_new_video_path");
        typeConvert = intent.getIntExtra("extra_type_convert", TYPE_TRIM);
        stopped = false;
        outputExisted = new File(newPath).exists();
        if (typeConvert == TYPE_ADD_MUSIC) {
            // The music is mixed over the whole video, so progress runs against its length.
            progressTotal = intent.getLongExtra("extra_duration", 0);
            destinationSeconds = progressTotal / 1000f;
        } else {
            progressTotal = intent.getIntExtra("extra_duration_destination_file", 0);
            destinationSeconds = progressTotal;
        }
        sendBroadcast(new Intent("action_convert_started").setPackage(getPackageName()));
        try {
            FFmpegRunner.getInstance(this).execute(command, new FFmpegListener() {
                @Override
                public void onStart() {
                    Logger.log("convert start " + newPath);
                }

                @Override
                public void onProgress(String line) {
                    sendProgress(line);
                }

                @Override
                public void onSuccess(String message) {
                    if (stopped) {
                        deletePartialOutput();
                        return;
                    }
                    recordFile();
                    finishConvert(true);
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("convert failed " + message);
                    deletePartialOutput();
                    if (stopped) {
                        return;
                    }
                    finishConvert(false);
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegException e) {
            e.printStackTrace();
            finishConvert(false);
        }
    }

    private void sendProgress(String line) {
        if (stopped || MainActivity.progressHandler == null) {
            return;
        }
        float percent = FileUtils.getProgressTime(line, progressTotal) / destinationSeconds * 100;
        int per = (int) Math.max(0, Math.min(100, percent));
        // Lines without "time=" give 0; like runFfmpegSave, only a reached percent is shown.
        if (per > 0) {
            Message.obtain(MainActivity.progressHandler, MSG_PROGRESS, per).sendToTarget();
        }
    }

    /**
     * Records the new file as runFfmpegSave does: videos (trim, add music, merge) under type 0,
     * GIFs under 2 with no duration, audio under 1. No caller sends a resolution.
     */
    private void recordFile() {
        int dbType = 0;
        long duration;
        if (typeConvert == TYPE_GIF) {
            dbType = 2;
            duration = 0L;
            MediaScanner.scanGif(this, newPath, title);
        } else if (typeConvert == TYPE_AUDIO) {
            dbType = 1;
            duration = FileUtils.getMediaDuration(newPath);
            MediaScanner.scanAudio(this, newPath, title);
        } else {
            duration = FileUtils.getMediaDuration(newPath);
            MediaScanner.scanVideo(this, newPath, title);
        }
        VideoDatabase.getInstance(this).insertVideo(title, newPath, duration,
                String.valueOf(new File(newPath).length()), dbType, "", "");
    }

    private void stopConvert() {
        stopped = true;
        FFmpegRunner.getInstance(this).killRunningProcesses();
        if (newPath != null) {
            deletePartialOutput();
        }
        finishConvert(false);
    }

    private void deletePartialOutput() {
        if (!outputExisted) {
            FileUtils.deleteFile(newPath);
        }
    }

    /**
     * My Studio tabs: video 0, audio 1, GIF 2.
     */
    private void finishConvert(boolean isSuccess) {
        int openTab = 0;
        if (typeConvert == TYPE_AUDIO) {
            openTab = 1;
        } else if (typeConvert == TYPE_GIF) {
            openTab = 2;
        }
        sendBroadcast(new Intent("acction_convert_stopped").setPackage(getPackageName())
                .putExtra("extra_is_success_create_file", isSuccess)
                .putExtra("extra_open_tab_studio", openTab));
        stopSelf();
    }
}
