/*
 * Previews one video and lets the user trim a segment, turn a segment of up to 20 seconds into a
 * GIF, or mix a chosen music track into it. For each mode it builds an FFmpeg argument array and
 * hands the array to ConvertService, which runs it. The selected tab sets tabIndex, which picks
 * the command, and tabPosition, which drives playback. The timeline's left and right progress
 * fractions, multiplied by the video length, give the segment; the two volume seek bars give the
 * gains. A "choose_music" broadcast runs a music command and then prepares a MediaPlayer that the
 * video player callbacks keep in step with the video on the music tab.
 */
package app.audio.convert;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.audio.adapter.ConvertPagerAdapter;
import app.audio.database.VideoDatabase;
import app.audio.dialog.FileNameDialog;
import app.audio.listener.FileNameDialogListener;
import app.audio.resolution.ResolutionHelper;
import app.audio.util.FileUtils;
import app.audio.util.Logger;
import app.audio.util.MediaScanner;
import app.audio.util.Preferences;
import app.audio.util.toast.ToastUtils;
import app.ffmpeg.android.exec.FFmpegRunner;
import app.ffmpeg.android.exec.FFmpegListener;
import app.ffmpeg.android.exec.error.FFmpegException;

import com.dallavan.core.Tracker;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.custom.CustomViewPager;
import com.dallavan.videoeditorv2.custom.spinner.SpinnerArrayAdapter;
import com.dallavan.videoeditorv2.custom.nicevideoplayer.NiceVideoPlayer;
import com.dallavan.videoeditorv2.custom.nicevideoplayer.VideoPlayerListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.lachkar.edit_video.maker.lachkar.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fragment that acts as the listener for its own file-name dialog, seek bars, clicks and music
 * player. Several of these listener methods have empty bodies; the working playback reactions are
 * in the video player callback set up in initVideoPlayer.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.VideoControllerListener,
                                                               FileNameDialogListener,
                                                               VideoPlayerListener.PlayerStateListener,
                                                               NiceVideoPlayer.OnPlayerEventListener,
                                                               SeekBar.OnSeekBarChangeListener,
                                                               View.OnClickListener,
                                                               MediaPlayer.OnPreparedListener,
                                                               MediaPlayer.OnCompletionListener{
    /**
     * Tab positions as laid out by setupTabs. The same numbers are sent to ConvertService as the
     * convert type.
     */
    private static final int TAB_TRIM = 0;
    private static final int TAB_GIF = 1;
    private static final int TAB_MUSIC = 2;
    /**
     * Maximum of both volume seek bars and of the save progress dialog. Dividing a bar value by
     * 100 gives a gain between 0.0 and 1.0.
     */
    private static final int MAX_PERCENT = 100;
    private static final int QUALITY_LOW = 0;
    private static final int QUALITY_MEDIUM = 1;
    private static final int QUALITY_HIGH = 2;
    /**
     * Holds the output folder, then gets the file name and extension appended in startConvert.
     * Each call to startConvert reads it again from preferences, so a full path from an earlier
     * save does not carry over.
     */
    private String savePath = null;
    /**
     * Set by the "choose_music" broadcast. While it is null, the save menu on the music tab
     * refuses to save.
     */
    private String musicPath = null;
    private View addMusicPanel;
    private View trimPanel;
    private View musicPanel;
    private View optionPanel;
    private TextView titleText;
    /**
     * Gains from 0 to 1. They are applied live to the players and written into the FFmpeg volume
     * filters when saving.
     */
    private float videoVolume = 1;
    private float musicVolume = 1;
    private SeekBar musicBar;
    private SeekBar videoVolumeBar;
    private TextView musicVolumeText;
    private TextView videoVolumeText;
    /**
     * Plays the chosen music beside the video on the music tab. prepareMediaPlayer replaces it
     * each time a new track is chosen, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Timestamp pattern for default file names: date digits, an underscore, then time digits.
     * Locale.US keeps the digits ASCII on every device.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Tab that drives playback behaviour, set by setTabPosition. tabIndex holds the same value but
     * decides which FFmpeg command gets built.
     */
    private int tabPosition = 0;
    /**
     * Duration read from the fragment arguments. It sets the seek bar maximum and the end-time
     * label until the player reports its own duration.
     */
    private long videoDuration = 0;
    /**
     * True while the play button is meant to be shown. The hide timer clears it and
     * showPlayControls sets it.
     */
    private boolean controlsVisible = true;
    private boolean userPaused = false;
    private int tabIndex = TAB_TRIM;
    private BetterVideoPlayer videoPlayer;
    /**
     * Shared FFmpeg runner. It runs the music command from the broadcast, and cancelSave kills its
     * running process.
     */
    private FFmpegRunner converter;
    /**
     * Spinner dialog for the "choose_music" command. The receiver builds it, and it is shown only
     * when that command reports onStart.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog saveProgressDialog;
    private VideoDatabase videoDatabase;
    private TextView trimButton;
    private VideoModel videoModel;
    /**
     * Source size as "WIDTHxHEIGHT". It must be non-null and contain an "x" with integers on both
     * sides, or bindViews throws while parsing it.
     */
    private String resolution;
    private String scope = null;
    /**
     * Start out as the source size. The resolution spinner overwrites them, and parseResolution
     * restores them from resolution.
     */
    private int videoWidth;
    private int videoHeight;
    private TextView startTimeText;
    private TextView endTimeText;
    private VideoTimelineView timeline;
    ImageView playButton;
    private View playingControlPanel;
    private SeekBar progressBar;
    /**
     * Set while the timeline handles are dragged and cleared by onSeekCompleted.
     */
    private boolean seeking = false;
    private boolean saveCancelled = false;

    /**
     * Last left and right times reported by the timeline listener.
     */
    private long selectionStart = 0;
    private long selectionEnd = 0;
    /**
     * Stops the "too short" toast from repeating on every drag event while the selection stays
     * under one second.
     */
    private boolean durationTooShort = false;
    private Uri videoUri;
    /**
     * Created the first time hidePlayButtonLater runs. Its pending hide tasks are cleared whenever
     * the controls are shown again.
     */
    private Handler hideHandler;
    private boolean is3gp = false;
    /**
     * Read from the "actrion" argument and compared with HomeFragment.ACTION_VIDEO_EDITOR to
     * choose the button label and the timeline length check.
     */
    private int actionType = 0;

    private Spinner resolutionSpinner;
    /**
     * True copies the streams without re-encoding. False re-encodes with the scale filter built
     * from scaleSize.
     */
    private boolean fastConvert = true;
    /**
     * Scale filter size as "W:H". A null value makes startConvert fall back to the current
     * videoWidth and videoHeight.
     */
    private String scaleSize;
    private EditText fileNameInput;
    private ImageView fastRadio;
    private ImageView slowRadio;
    private Handler mainHandler;

    /**
     * Picks the music command: a silent video takes the music as its only audio, otherwise both
     * tracks are mixed.
     */
    private boolean silentVideo = false;
    private boolean hasAudioTrack = false;
    private FileNameDialog saveDialog;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Set in onPrepared just before the video is started, so that the onStarted callback that
     * follows consumes the flag instead of starting the music a second time.
     */
    private boolean mediaPrepared = false;

    private TextView fastLabel;
    private TextView resolutionText;
    private SpinnerArrayAdapter resolutionAdapter;
    private ImageView dropdownIcon;
    /**
     * Listens for two actions. "action_pause_video" pauses playback. "choose_music" carries a
     * ready FFmpeg command and the music file path, and runs the command.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "action_pause_video":
                        pauseAndShowPlay();
                        break;
                    case "choose_music":
                        // Keeps the soft keyboard from resizing the layout while the work runs.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        // The dialog is only built here; the runner's onStart callback in
                        // runFfmpeg shows it, so it must exist before runFfmpeg is called.
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle(R.string.progress_dialog_saving);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);

                        String[] command = intent.getStringArrayExtra("command");
                        // Stored before the command runs, because prepareMediaPlayer reads it once
                        // the command succeeds.
                        musicPath = intent.getStringExtra("path_music");

                        runFfmpeg(command);
                        break;
                }
            }
        }
    };

    /**
     * The arguments bundle must carry the keys that bindViews reads: video model, resolution,
     * scope, silent flag, duration, 3GP flag and action.
     */
    public static TrimVideoFragment newInstance(Bundle args) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by FileNameDialog for the GIF and music saves. The extension it passes is not used,
     * because startConvert derives the extension from the tab.
     */
    @Override
    public void onNameEntered(String fileName, String extension) {
        startConvert(fileName);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    /**
     * Checks the selection, builds the output path, refuses to overwrite an existing file, builds
     * the FFmpeg arguments for the current tab and starts ConvertService with them. On a failed
     * check it returns with a toast and starts nothing. The trimLength field it sets is sent as
     * the destination duration.
     */
    private void startConvert(String fileName) {

        saveCancelled = false;
        // The folder from preferences is joined directly to the file name, so a stored value must
        // end with a separator. The fallback folder already ends with "/".
        savePath = Preferences.getInstance().get("local_save_file", String.class, "");

        if (TextUtils.isEmpty(savePath)) {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoEditor/";
        }

        // mkdirs creates any missing parent folders; its result is not checked.
        if (!new File(savePath).exists()) {
            new File(savePath).mkdirs();
        }

        int startPosition = 0;

        if (tabIndex == TAB_TRIM || tabIndex == TAB_GIF) {
            // Progress fractions times the video length in ms, divided by 1000 and rounded, give
            // whole seconds. Example: length 60000, left 0.25, right 0.5 gives start round(15.0) =
            // 15 and length round(30.0) - 15 = 15.
            startPosition = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000);
            trimLength = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000) - startPosition;
            // Rounding can shrink short selections to zero. Example: with length 60000, left 0.2
            // and right 0.205 give 12 and round(12.3) = 12, so the length is 0 and the save is
            // refused.
            if (trimLength < 1) {
                ToastUtils.makeText(getContext(), getString(R.string.time_video_failed), ToastUtils.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Trim and music outputs keep the source container, using whatever extension string
        // FileUtils returns for the source path. The GIF tab always writes ".gif".
        if (tabIndex == TAB_TRIM || tabIndex == TAB_MUSIC) {
            savePath += fileName + FileUtils.getFileExtension(videoModel.getPath());
        } else {
            savePath += fileName + ".gif";
        }
        String[] command;
        // An existing file with the chosen name stops the save, so nothing is overwritten.
        if (new File(savePath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        if (tabIndex == TAB_TRIM) {
            if (fastConvert) {
                // With -ss placed before -i, FFmpeg seeks in the input. With -c copy the streams
                // are copied without re-encoding, so cut points follow the source keyframes.
                command = new String[]{"-ss", "" + startPosition, "-i", videoModel.getPath(), "-t", String.valueOf(trimLength), "-async", "-1", "-c", "copy", savePath};
            } else {
                // Without a spinner choice the source size is kept. Example: a resolution of
                // "1280x720" gives "scale=1280:720".
                if (scaleSize == null) {
                    scaleSize = videoWidth + ":" + videoHeight;
                }
                Logger.log("xxx size: "+videoWidth +"___"+videoHeight);
                // Slow mode re-encodes at the chosen size with the ultrafast preset.
                command = new String[]{"-ss", "" + startPosition, "-i", videoModel.getPath(), "-t", String.valueOf(trimLength), "-async", "-1", "-vf", "scale=" + scaleSize, "-preset", "ultrafast", savePath};
            }
        } else if (tabIndex == TAB_GIF) {
            // Both -ss and -t come before -i, so they apply to the input. A width of 480 with -1
            // keeps the aspect ratio, and -r 10 writes ten frames a second, so a 15 second segment
            // gives about 150 frames.
            command = new String[]{"-ss", "" + startPosition, "-t", "" + trimLength, "-y", "-i", videoModel.getPath(), "-vf", "scale=480:-1", "-r", "10", savePath};
        } else {
            String codec;
            // Any source path containing ".avi" gets mp3 audio; every other path gets aac.
            if (this.videoModel.getPath().contains(".avi")) {
                codec = "mp3";
            } else {
                codec = "aac";
            }
            if(silentVideo){
                // When the music outlasts the video, -shortest ends the output with the shorter
                // stream, so the output stops at the video's end. Otherwise the whole video is
                // kept.
                if (FileUtils.getMediaDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", codec, "-shortest", savePath};
                } else {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", codec,
                            "-strict", "experimental", savePath};
                }
            }
            else{
                Logger.log("xxx 22222222 333333");
                // When the video has its own audio, both tracks go through amix, each with its own
                // volume, and the mix lasts as long as the video's audio. The video stream is mapped
                // and copied, and only the mixed audio is encoded.
                command = new String[]{"-i", videoModel.getPath(), "-i", musicPath,
                        "-filter_complex",
                        "[0:a]volume="+videoVolume+"[a0];[1:a]volume="+musicVolume+"[a1];[a0][a1]amix=inputs=2:duration=first[a]",
                        "-map", "0:v", "-map", "[a]",
                        "-c:v", "copy", "-c:a", codec,
                        savePath};
            }
        }
        // Convert type passed to the service: 0 trim, 1 gif, 2 add music
        int type = TAB_MUSIC;
        // Any tab other than trim or GIF leaves the type at TAB_MUSIC.
        switch (tabIndex){
            case TAB_TRIM:
                type = TAB_TRIM;
                break;
            case TAB_GIF:
                type = TAB_GIF;
                break;
        }
        // ConvertService does the actual run; this fragment does not wait for it. extra_duration
        // parses the model's duration string, so a non-numeric duration throws here. On the music
        // tab, trimLength is not recomputed and keeps its last value.
        requireContext().startService(new Intent(getContext(), ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", command)
                .putExtra("extra_video_path", videoModel.getPath())
                .putExtra("extra_video_title", fileName)
                .putExtra("extra_new_video_path", savePath)
                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                .putExtra("extra_type_convert", type)
                .putExtra("extra_music_path", musicPath)
                .putExtra("extra_duration_destination_file", trimLength));
    }

    @Override
    public void onDialogCancelled() {
        // Cancel can arrive when no save dialog was created; that case is ignored.
        if(saveDialog == null) return;
        saveDialog.dismiss();
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onInvalidCharacters() {
        // The final argument, 3, is passed through to ToastUtils as the toast duration.
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.STYLE_DEFAULT, 3).show();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.STYLE_DEFAULT, 3).show();
    }

    /**
     * Restarts the two-second hide timer, so only the latest request counts. When the timer fires,
     * the button is set fully opaque and faded to zero alpha, and FadeAnimationListener is
     * attached to that fade.
     */
    private void hidePlayButtonLater() {
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler.postDelayed(() -> {
            controlsVisible = false;
            playButton.animate().cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(0f).setInterpolator(new DecelerateInterpolator()).setListener(new FadeAnimationListener(TrimVideoFragment.this)).start();
        }, 2000L);
    }

    /**
     * Horizontal 0 to 100 progress dialog. Back cannot dismiss it; its negative button routes to
     * cancelSave, which stops FFmpeg and deletes the partial file.
     */
    private void showProgressDialog() {
        saveProgressDialog = new ProgressDialog(getContext());
        saveProgressDialog.setCancelable(false);
        saveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        saveProgressDialog.setTitle(getString(R.string.progress_dialog_saving));
        saveProgressDialog.setProgress(0);
        saveProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, which) -> cancelSave());
        saveProgressDialog.show();
    }


    @Override
    public void onSeekCompleted() {
        // Ends the seeking state started by a timeline drag.
        seeking = false;
    }

    /**
     * The player-state callbacks below, and the seek bar touch callbacks, have empty bodies.
     */
    @Override
    public void onPlayerStarted() {

    }

    @Override
    public void onPlayerStopped() {

    }

    @Override
    public void onPlayerReleased() {

    }

    @Override
    public void onPlayerPaused() {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPlayerReset() {

    }

    @Override
    public void onPlayerCompleted() {

    }

    @Override
    public void onPositionChanged(long position) {

    }

    @Override
    public void onDurationChanged(long duration) {

    }

    /**
     * Releases any earlier music player before building a new one, and clears mediaPrepared so a
     * stale flag cannot skip the next start. prepare() runs synchronously on the calling thread,
     * so a large file blocks it until the source is ready.
     */
    private void prepareMediaPlayer(){

        mediaPrepared = false;
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(musicPath);
            mediaPlayer.prepare();
            // Returning false from onError lets MediaPlayer go on to call the completion listener.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log(" onError mediaplayer");
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            // new MediaPlayer() runs before any call in the try block that can throw, so
            // mediaPlayer is set whenever this catch runs. A null or unreadable musicPath lands
            // here and leaves mediaPlayer null.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. onDestroy unregisters the
     * receiver.
     */
    private void registerActionReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pause_video");
        filter.addAction("choose_music");
        ContextCompat.registerReceiver(getContext(), actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Loads the model's file into the video player with autoplay off and built-in controls hidden;
     * the fragment's own play button replaces them. It then wires the player's callbacks and its
     * progress ticks to the music player and the timeline.
     */
    private void initVideoPlayer() {
        videoUri = Uri.fromFile(new File(videoModel.getPath()));

        videoPlayer = findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onPlayStateChanged(boolean playing) {
                // The button icon follows the play state. Playing schedules the button to fade;
                // pausing or stopping brings it back.
                playButton.setImageResource(playing ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (playing) {
                    Logger.log("xxxffff updaeeeeee");

                    hidePlayButtonLater();
                }else{
                    showPlayControls();
                    Logger.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                Logger.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {
                Logger.log("Preparing");


            }

            @Override
            public void onStopped(BetterVideoPlayer player) {
                Logger.log(" Stop video ");
                // The music only has to stop when a music player exists.
                if (mediaPlayer == null) {
                    return;
                }

                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {
                // On the music tab the music is rewound and paused 100 ms later. The delayed
                // lambda reads the mediaPlayer field when it runs, not when it is posted.
                userPaused = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                if (tabPosition == TAB_MUSIC) {
                    userPaused = true;

                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayControls();


                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        mediaPlayer.seekTo(0);
                        new Handler().postDelayed(() -> mediaPlayer.pause(), 100);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }else{
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayControls();
                }
            }

            // On the music tab, starting the video re-applies the video gain and starts the music
            // if it is not already playing. When onPrepared started both players, mediaPrepared is
            // consumed and the music is left alone. Other tabs play at full volume, because the
            // music gains apply only while adding music.
            @Override
            public void onStarted(BetterVideoPlayer player) {
                userPaused = false;
                if (tabPosition == TAB_MUSIC) {

                    if (player.isPrepared()) {
                        player.setVolume(videoVolume, videoVolume);
                    }

                    Logger.log("Started");
                    if (mediaPlayer == null) {
                        return;
                    }
                    Logger.log("Started 1111111111");
                    if(mediaPrepared){
                        mediaPrepared = false;
                        return;
                    }
                    Logger.log("Started 2222222222");
                    try {
                        if (userPaused) {
                            Logger.log("Started 3333333333");
                            mediaPlayer.seekTo(0);
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            Logger.log("Started 44444444");
                            if (!mediaPlayer.isPlaying()) {
                                Logger.log("Started 55555555");
                                mediaPlayer.start();
                            }

                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    player.setVolume(1, 1);
                }
            }


            @Override
            public void onPaused(BetterVideoPlayer player) {
                Logger.log("betterVideoplayer Paused");
                // Music pauses together with the video on the music tab only.
                if (tabPosition == TAB_MUSIC) {

                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBuffering(int percent) {
                Logger.log("Buffering "+percent);
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                Logger.log("Errorxxx "+e.getMessage());
                // An unplayable file shows a toast and leaves this screen.
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.STYLE_DEFAULT, 3).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player) {
                // On the music tab, keeps the seek bar and time labels in step with the video
                // position. The seek bar maximum is refreshed from the player's own duration.
                if(tabPosition == TAB_MUSIC){
                    progressBar.setMax(videoPlayer.getDuration());
                    progressBar.setProgress(videoPlayer.getCurrentPosition());
                    endTimeText.setText(FileUtils.formatDuration(videoPlayer.getDuration()));
                    startTimeText.setText(FileUtils.formatDuration(position));
                    progressBar.setProgress(position);
                }
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

            }
        });

        // Called on each progress tick. On the music tab, once the music has been prepared, the
        // music pauses when the video passes its length. On the trim and GIF tabs, reaching the
        // right edge pauses the video and jumps back to the left edge. Example: length 60000, left
        // 0.25, right 0.5 stops at 30000 ms and seeks to 15000.
        videoPlayer.setProgressCallback((pos, bufferPercentage) -> {
            Logger.log("posssssssss    "+pos);
            if(tabPosition == TAB_MUSIC){
                if (mediaPlayer == null) {
                    return;
                }

                if(mediaPrepared){
                    if(pos >= mediaPlayer.getDuration()){
                        Logger.log("video longer than media");
                        if (mediaPlayer.isPlaying()) {
                            Logger.log("video longer than media 11111111");
                            mediaPlayer.pause();
                        }
                    }
                }
            }else{

                long time = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
                if (pos >= Math.round(timeline.getRightProgress() * timeline.getVideoLength())) {
                    if (videoPlayer.isPrepared() && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        videoPlayer.seekTo((int) time);
                    }
                }
            }
        });
    }

    /**
     * Starts the timeline drawing frames from the model's file and handles handle drags: it
     * records the times, pauses the video, warns on a short selection, previews from the left edge
     * and shows the controls. In the video editor action, a timeline that reports no length makes
     * the screen go back.
     */
    private void initTimeline() {
        timeline.clearFrames();
        timeline.setVideoPath(videoModel.getPath());
        timeline.setOnProgressChangeListener((dragging, leftTime, rightTime) -> {
            this.seeking = true;
            this.selectionStart = leftTime;
            this.selectionEnd = rightTime;

            if (videoPlayer == null) {
                return;
            }
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }

            Logger.log("xxx right: "+rightTime+"___"+leftTime);
            // A selection under 1000 ms shows the toast only when the flag is clear; a selection of
            // 1000 ms or more clears the flag.
            if (rightTime - leftTime < 1000 && !durationTooShort) {
                durationTooShort = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else if (rightTime - leftTime >= 1000) {
                durationTooShort = false;
            }

            // Seeks to the left edge even when only the right handle moved.
            videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));

            showPlayControls();
        });
        if(actionType == HomeFragment.ACTION_VIDEO_EDITOR){
            if (timeline.getVideoLength() <= 0){
                Logger.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
                // Asks the host, by broadcast, to leave the editor, because nothing can be trimmed
                // without a length.
                getContext().sendBroadcast(new Intent("action_back_video_editor"));
            }

        }
    }

    /**
     * Reads every argument and then looks up the views that the later setup steps use. The
     * resolution string is parsed before videoModel is checked for null.
     */
    private void bindViews() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        videoDatabase = VideoDatabase.getInstance(getContext());
        actionType = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        resolution = getArguments().getString("video_resolution");
        scope = getArguments().getString("video_scope");
        silentVideo = getArguments().getBoolean("extra_is_silent_video");
        videoDuration = getArguments().getLong("extra_duration");
        is3gp = getArguments().getBoolean("extra_is_3gp_video");
        String[] split = resolution.split("x");
        videoWidth = Integer.parseInt(split[0]);
        videoHeight = Integer.parseInt(split[1]);

        Logger.log("xxx "+resolution+"___"+scope);

        // Without a model the screen is popped before any view is wired, so the later setup steps
        // in initViews would find these views unset.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }
        converter = FFmpegRunner.getInstance(getContext());
        trimButton = findView(R.id.tv_trim);
        trimButton.setOnClickListener((v) -> {
            onTrimClick();
        });

        timeline = findView(R.id.video_timeline);

        playButton = findView(R.id.iv_play);
        playButton.setOnClickListener(this);

        startTimeText = findView(R.id.tv_start_time);
        endTimeText = findView(R.id.tv_end_time);

        playingControlPanel = findView(R.id.view_control_playing);
        playingControlPanel.setVisibility(View.GONE);

        progressBar = findView(R.id.seekBar);
        progressBar.setOnSeekBarChangeListener(this);
        // The duration is cast to int for the seek bar maximum.
        progressBar.setMax((int) videoDuration);

        progressBar.getProgressDrawable().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        progressBar.getThumb().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        endTimeText.setText(FileUtils.formatDuration(videoDuration));

        if (actionType == HomeFragment.ACTION_VIDEO_EDITOR) {
            trimButton.setText(getString(R.string.trim_video));

        } else {
            trimButton.setText(getString(R.string.convert_to_gif));
        }

        musicPanel = findView(R.id.view);
        addMusicPanel = findView(R.id.view_add_music1);
        trimPanel = findView(R.id.view_trim1);

        musicVolumeText = findView(R.id.tv_music_pecent);
        videoVolumeText = findView(R.id.tv_video_pecent);
        videoVolumeBar = findView(R.id.seekbar_volume);
        musicBar = findView(R.id.seekbar_music);
        // Both volume bars start at 100, which matches the initial gain of 1 in videoVolume and
        // musicVolume.
        musicBar.setMax(MAX_PERCENT);
        videoVolumeBar.setMax(MAX_PERCENT);
        videoVolumeBar.setProgress(MAX_PERCENT);
        musicBar.setProgress(MAX_PERCENT);
        videoVolumeBar.setOnSeekBarChangeListener(this);
        musicBar.setOnSeekBarChangeListener(this);

        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);
    }

    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private boolean areControlsShown() {
        return controlsVisible;
    }

    @Override
    public void onClick(View v) {
        // Play toggles playback, the music row opens the picker, and a tap on the video area
        // manages the play button. Tapping while playing restarts the fade timer, and also
        // re-shows the button first if it was hidden or the user had paused. Tapping while stopped
        // only shows the button if it was hidden.
        switch (v.getId()) {
            case R.id.iv_play:
                onPlayButtonClick();
                break;
            case R.id.view_choose_music:
                openMusicPicker();
                break;
            case R.id.view_control:
                if (isVideoPlaying()) {
                    if (areControlsShown() && !userPaused) {
                        Logger.log("xxx 11111");
                        hidePlayButtonLater();
                    } else {
                        Logger.log("xxx 22222");
                        showPlayControls();
                        hidePlayButtonLater();
                    }
                } else {
                    Logger.log("xxx 33333");
                    if (!areControlsShown())
                    showPlayControls();
                }
                break;
        }
    }

    /**
     * Pauses the preview and marks it user-paused before the picker fragment is added over this
     * one. The cast below requires the host activity to be MainActivity.
     */
    private void openMusicPicker(){
        userPaused = true;
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        addFragment(new ChooseMusicFragment(), containerId);
        ((MainActivity) requireActivity()).showInterstitialAd(false);
    }

    /**
     * Plays or pauses the preview. On the trim and GIF tabs it first checks the selection in
     * milliseconds: 60000 ms with left 0.25 and right 0.26 gives 15000 and 15600, and 600 is under
     * 1000, so playback does not start.
     */
    private void onPlayButtonClick() {
        if (tabPosition == TAB_TRIM || tabPosition == TAB_GIF) {
            if ((Math.round(timeline.getRightProgress() * timeline.getVideoLength()) - Math.round(timeline.getLeftProgress() * timeline.getVideoLength())) < 1000) {
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (videoPlayer != null) {
            videoPlayer.togglePlayback();
        }
    }

    /**
     * Cancels any pending hide and fades the button in from zero alpha. setListener(null) clears
     * the listener the fade-out attached to the view's shared animator, so that listener does not
     * run when this fade-in ends.
     */
    private void showPlayControls() {

        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        controlsVisible = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate().alpha(1f).setListener(null)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Sets the cancel flag before killing FFmpeg, so progress and success callbacks that arrive
     * late can see it. Then it removes the partial output file and closes the progress dialog.
     */
    private void cancelSave() {
        saveCancelled = true;
        if (converter.isCommandRunning()) {
            converter.killRunningProcesses();
        }

        if (savePath != null) {
            new File(savePath).delete();
        }
        if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
    }

    /**
     * Checks the segment in whole seconds: trim needs at least 1, and GIF needs 1 to 20. Then it
     * opens the options dialog for trim, or a name dialog for GIF and music, and pauses the
     * preview. It returns true on every path. The lengths here are local and used only for the
     * check; startConvert computes the trimLength field again.
     */
    private boolean onTrimClick() {
        if (tabIndex == TAB_GIF || tabIndex == TAB_TRIM) {
            int startPosition = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000);
            final int trimLength = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000) - startPosition;
            if (tabIndex == TAB_TRIM) {
                if (trimLength < 1) {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.STYLE_DEFAULT, 2).show();
                    return true;
                }
            } else {
                if (trimLength < 1 || trimLength > 20) {
                    ToastUtils.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastUtils.STYLE_DEFAULT, 2).show();
                    return true;
                }
            }
        }

        if (tabIndex == TAB_TRIM) {
            showSaveOptionsDialog();
        } else if (tabIndex == TAB_GIF) {
            // Default names start with "GIF_" or "VA_" followed by the current timestamp.
            String fileName = "GIF_" + dateFormat.format(System.currentTimeMillis());
            saveDialog = new FileNameDialog(getContext(), this, fileName, getString(R.string.save));
            saveDialog.show();
        } else if (tabIndex == TAB_MUSIC) {
            String fileName = "VA_" + dateFormat.format(System.currentTimeMillis());
            saveDialog = new FileNameDialog(getContext(), this, fileName, getString(R.string.save));
            saveDialog.show();
        }

        pauseAndShowPlay();

        return true;
    }

    /**
     * Segment length in whole seconds. startConvert sets it, it is sent to the service, and
     * runFfmpegSave divides progress by it.
     */
    int trimLength = 0;

    /**
     * Builds the trim save dialog with a name field and a choice between fast copy and slow
     * re-encode at a picked size. Fast mode is restored and scaleSize cleared on each opening, and
     * parseResolution undoes any size the spinner left in videoWidth and videoHeight. The size
     * options come from ResolutionHelper as one space-separated string of "WxH" entries.
     */
    private void showSaveOptionsDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog_save, null);
        view.findViewById(R.id.view_choose_resolution);

        dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        fastConvert = true;
        scaleSize = null;

        fileNameInput = view.findViewById(R.id.edt_file_name);
        fastRadio = view.findViewById(R.id.iv_fast);
        slowRadio = view.findViewById(R.id.iv_slow);
        resolutionSpinner = view.findViewById(R.id.spinner);

        fastLabel = view.findViewById(R.id.tv_fast);
        fastLabel.setText(getContext().getString(R.string.fast)+"("+getContext().getString(R.string.recommend)+")");
        resolutionText = view.findViewById(R.id.tv_preview_resolution);
        dropdownIcon = view.findViewById(R.id.iv_dropdown);

        parseResolution();
        resolutionText.setText(videoWidth+"x"+videoHeight);
        resolutionText.setTextColor(getResources().getColor(R.color.white_80pc));

        final String options = ResolutionHelper.getResolutionOptions(videoHeight, videoWidth, is3gp);
        final String[] optionsList = options.split(" ");
        resolutionAdapter = new SpinnerArrayAdapter<>(getContext(), R.layout.item_spinner, optionsList);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner stays disabled until slow mode is chosen.
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.log("xxxxxxxxxxxxxx");
                // Each option must have the form "WxH". A pick updates the dimensions and the
                // scale filter size, so "854x480" gives "854:480".
                String[] size = optionsList[position].split("x");
                videoWidth = Integer.parseInt(size[0]);
                videoHeight = Integer.parseInt(size[1]);
                scaleSize = size[0] + ":" + size[1];
                resolutionText.setText(size[0]+"x"+size[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((TextView) view.findViewById(R.id.tv_show1)).setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));
        view.findViewById(R.id.view_fast_convert).setOnClickListener(v -> selectFastConvert());
        view.findViewById(R.id.view_slow_convert).setOnClickListener(v -> selectSlowConvert());
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            FileUtils.hideKeyboard(getActivity());
            dialog.dismiss();
        });
        // Empty or invalid names keep the dialog open. After that the dialog is dismissed even
        // when startConvert stops early, for example because the file already exists.
        view.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            String fileName = fileNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(fileName)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.STYLE_DEFAULT, 3).show();
                return;
            }

            if (FileUtils.containsInvalidChars(fileName)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.STYLE_DEFAULT, 3).show();
                return;
            }

                startConvert(fileName);
                dialog.dismiss();
        });

        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        fileNameInput.setText("VC_" + dateFormat.format(System.currentTimeMillis()));
        fileNameInput.setTextColor(Color.WHITE);
        fileNameInput.setSelection(fileNameInput.getText().length());
        // The whole default name is selected, so typing replaces it.
        fileNameInput.selectAll();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Enables the size spinner and switches the radio icons to slow mode.
     */
    private void selectSlowConvert() {
        fastConvert = false;
        resolutionSpinner.setEnabled(true);
        slowRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        resolutionText.setTextColor(getResources().getColor(R.color.white));
        dropdownIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    private void selectFastConvert() {
        resolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        dropdownIcon.setImageResource(R.drawable.iv_drop_not_select);
        // setSelection with animate set to false puts the spinner back on its first entry before
        // fast mode disables it again.
        resolutionSpinner.setSelection(0, false);
        resolutionText.setText(videoWidth+"x"+videoHeight);
        fastRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        fastConvert = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Runs a command with the save progress dialog. With deleteOriginFile set, success only
     * deletes the file path reported in the message, and progress is ignored. Otherwise success,
     * unless cancelled, scans the file into the media store, records it in VideoDatabase as type 0
     * for video or 2 for GIF, closes the dialog and opens ConvertedListFragment on the matching
     * list.
     */
    private void runFfmpegSave(String[] command,String outputPath, String fileName, boolean deleteOriginFile) {

        try {
            converter.execute(command, new FFmpegListener() {
                @Override
                public void onFinish() {
                    Logger.log("aaaaaaaaaa");
                }

                @Override
                public void onFailure(String s) {
                    Logger.log("Failed     "+s);

                    try {
                        if (saveProgressDialog != null) {
                            saveProgressDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.STYLE_DEFAULT, 3).show();
                }

                @Override
                public void onSuccess(String message) {
                    if (deleteOriginFile) {
                        Logger.log("naaaaaaaaaaa  " + message);
                        FileUtils.deleteFile(message);
                    } else {
                        // A save cancelled after FFmpeg already finished is not recorded.
                        if (saveCancelled) {
                            return;
                        }
                        if (tabIndex == TAB_TRIM || tabIndex == TAB_MUSIC) {
                            MediaScanner.scanVideo(getContext(), outputPath, fileName);
                        } else {
                            MediaScanner.scanGif(getContext(), outputPath, fileName);
                        }

                        String savedResolution;
                        // Only a slow trim records the chosen size; every other output records the
                        // source resolution.
                        if (tabIndex == TAB_TRIM) {
                            if (fastConvert) {
                                savedResolution = resolution;
                            } else {
                                savedResolution = videoWidth + "x" + videoHeight;
                            }
                        } else {
                            savedResolution = resolution;
                        }

                        if(tabIndex == TAB_TRIM || tabIndex == TAB_MUSIC){
                            videoDatabase.insertVideo(fileName, outputPath, FileUtils.getMediaDuration(outputPath), String.valueOf(new File(outputPath).length()), 0, savedResolution, "");
                        }else{
                            videoDatabase.insertVideo(fileName, outputPath, 0L, String.valueOf(new File(outputPath).length()), 2, "", "");
                        }

                        ToastUtils.makeText(getContext(), getString(R.string.save_video_success), ToastUtils.STYLE_DEFAULT, Toast.LENGTH_LONG).show();

                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            saveProgressDialog.setProgress(MAX_PERCENT);
                            saveProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Bundle bundle = new Bundle();
                        if (tabIndex == TAB_TRIM || tabIndex == TAB_MUSIC) {
                            bundle.putInt("open_fragment", 0);
                        } else {
                            bundle.putInt("open_fragment", 2);
                        }
                        ConvertedListFragment convertedListFragment = new ConvertedListFragment();
                        convertedListFragment.setArguments(bundle);
                        replaceFragment(convertedListFragment, containerId);
                        // Tracker.track() runs only when isFirstLayer is false.
                        if(!isFirstLayer){
                            Tracker.track();
                        }
                    }

                }

                @Override
                public void onProgress(String message) {
                    if (!deleteOriginFile) {
                        // Cancellation is also enforced here, so a process still writing after
                        // cancelSave is killed on its next progress line.
                        if (saveCancelled && converter.isCommandRunning()) {
                            converter.killRunningProcesses();
                        }
                        Logger.log("xxx"+message);
                        float percent = 0;

                        try {
                            // The music tab divides the progress time by the duration over 1000,
                            // so a progress of 30 against a duration of 60000 gives 0.5. Other
                            // tabs divide by trimLength, so 6 of 15 gives 0.4, shown as 40. A
                            // parse failure leaves percent at 0, and the per > 0 check then skips
                            // the update.
                            if(tabIndex == TAB_MUSIC){
                                percent = (int) FileUtils.getProgressTime(message, Long.parseLong(videoModel.getDuration())) / (Float.parseFloat(videoModel.getDuration())/1000);
                            }else {
                                percent = (float) (int) FileUtils.getProgressTime(message, trimLength) / trimLength;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int per = (int) (percent * MAX_PERCENT);
                        Logger.log("xxx     " + per);
                        try {
                            if (saveProgressDialog!= null && per > 0) {
                                saveProgressDialog.setProgress(per);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStart() {
                    Logger.log("xxx starttttttttttttt");
                }
            });
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Music completion only logs; rewinding is done from the video's completion callback.
        Logger.log("onStop mediaplayer");
    }


    @Override
    public void onDestroy() {
        // Restores the resize mode set to ADJUST_NOTHING in bindViews and elsewhere. The
        // unregister is wrapped in try/catch because it throws if the receiver was never
        // registered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            getContext().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both players are released and set to null, so callbacks that check for null after this
        // return early.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses the preview and shows the play button.
        pauseAndShowPlay();
    }

    /**
     * Opens the name dialog for a music save. The name arrives in onNameEntered, and startConvert
     * then builds the music command because tabIndex is TAB_MUSIC.
     */
    public void saveWithAudio() {
        pauseAndShowPlay();
        String musicTitle = "VA_" + dateFormat.format(System.currentTimeMillis());
        saveDialog = new FileNameDialog(getContext(), this, musicTitle, getString(R.string.save));
        saveDialog.show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.log(" prepare  media  ");
        try {
            // The flag is set before the video starts, because videoPlayer.start triggers
            // onStarted, which must skip starting the music a second time.
            mediaPrepared = true;
            mp.start();
            mp.setVolume(musicVolume, musicVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            videoPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // One handler serves all three seek bars. The volume bars update the gain field and label
        // even when no player exists yet, so the value still reaches the save command; 35 gives
        // 0.35.
        switch (seekBar.getId()){
            case R.id.seekbar_volume:
                videoVolume = (float) videoVolumeBar.getProgress() / 100;
                videoVolumeText.setText(videoVolumeBar.getProgress()+"%");

                if(videoPlayer == null){
                    return;
                }
                try {
                    videoPlayer.setVolume(videoVolume, videoVolume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.seekbar_music:
                musicVolume = (float) musicBar.getProgress() / 100;

                musicVolumeText.setText(musicBar.getProgress()+"%");

                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setVolume(musicVolume, musicVolume);
                break;
            case R.id.seekBar:
                // Only drags made by the user seek the video. Progress set by code from the
                // position callback does not feed back into a seek.
                if (fromUser) {
                    if (videoPlayer != null) {
                        videoPlayer.seekTo(progress);
                    }
                }

                if(tabPosition == TAB_MUSIC){
                    if(fromUser){
                        if (mediaPlayer == null) {
                            return;
                        }
                        Logger.log("xxx position "+progress);
                        try {
                            // The music follows the drag only while it is more than a second from
                            // its end. Music of 20000 ms dragged to 19500 is past 19000, so it is
                            // paused instead.
                            if(progress < mediaPlayer.getDuration()  - 1000){
                                Logger.log("xxx seek "+progress);
                                mediaPlayer.seekTo(progress);
                                if(videoPlayer.isPlaying()){
                                    if(!mediaPlayer.isPlaying()){
                                        mediaPlayer.start();
                                    }
                                }
                            }else{
                                if(mediaPlayer.isPlaying()){
                                    mediaPlayer.pause();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses without touching the controls; onPause has already shown them.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trim_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        // Back on the toolbar pops this fragment off the back stack.
        getToolbar().setNavigationOnClickListener((l) -> {
            getFragmentManager().popBackStack();
        });
    }

    /**
     * bindViews must run first because the other steps read videoModel, timeline and the views it
     * finds. setupTabs runs last because its listener touches all of them.
     */
    @Override
    public void initViews() {
        bindViews();
        initVideoPlayer();
        initTimeline();
        registerActionReceiver();
        setupTabs();
    }

    /**
     * The pager is hidden and cannot be swiped. It only supplies the TabLayout with tabs from
     * ConvertPagerAdapter, which must provide at least three pages for getTabAt(0) to getTabAt(2)
     * to return tabs.
     */
    public void setupTabs() {
        ConvertPagerAdapter pagerAdapter = new ConvertPagerAdapter(getChildFragmentManager());
        CustomViewPager pager = findView(R.id.viewPager);
        pager.setVisibility(View.GONE);
        pager.setAdapter(pagerAdapter);
        pager.setPagingEnabled(false);
        TabLayout layout = findView(R.id.tabLayout);
        layout.setupWithViewPager(pager);
        layout.getTabAt(0).setIcon(R.drawable.ic_cut);
        layout.getTabAt(1).setIcon(R.drawable.ic_gift);
        layout.getTabAt(2).setIcon(R.drawable.ic_msic);
        pager.setOffscreenPageLimit(2);
        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Repositions and pauses the video before the panels change for the new tab.
                setTabPosition(tab.getPosition());
                // The music tab swaps the timeline and trim button for the volume panel and seek
                // bar, and adds a save item to the toolbar. Without a chosen track, the save item
                // shows a toast and returns true so the click counts as handled.
                if (tab.getPosition() == TAB_MUSIC) {
                    tabIndex = tab.getPosition();
                    pager.setVisibility(View.INVISIBLE);
                    timeline.setVisibility(View.GONE);
                    musicPanel.setVisibility(View.VISIBLE);
                    playingControlPanel.setVisibility(View.VISIBLE);
                    trimButton.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        if (videoPlayer == null || musicPath == null) {
                            ToastUtils.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtils.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        videoPlayer.pause();
                        saveWithAudio();
                        return false;
                    });

                } else {
                    // The trim and GIF tabs share one layout that differs only in the button
                    // label. Leaving the music tab pauses the video and rewinds and pauses the
                    // music.
                    if (tab.getPosition() == TAB_TRIM) {
                        tabIndex = tab.getPosition();
                        trimButton.setText(getString(R.string.trim_video));
                    } else {
                        Logger.log("xxx index GIF"+ tab.getPosition());
                        tabIndex = tab.getPosition();
                        trimButton.setText(getString(R.string.convert_to_gif));
                    }

                    trimButton.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.INVISIBLE);
                    timeline.setVisibility(View.VISIBLE);
                    musicPanel.setVisibility(View.GONE);
                    playingControlPanel.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.pause();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    public boolean isFastConvert() {
        return fastConvert;
    }

    /**
     * The controls are shown only when this call actually paused the video.
     */
    public void pauseAndShowPlay() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showPlayControls();
        }
    }

    /**
     * Music mode previews from 0; the other modes preview from the left edge of the selection.
     * About 100 ms after the seek the video is paused if it is playing, and the start label and
     * seek bar are reset to 0.
     */
    private void setTabPosition(int tabPosition) {
        this.tabPosition = tabPosition;

        if(videoPlayer != null) {
            if (this.tabPosition == TAB_MUSIC) {
                videoPlayer.seekTo(0);
            } else {
                videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
            }, 100);
        }

        startTimeText.setText(FileUtils.formatDuration(0));
        progressBar.setProgress(0);

        showPlayControls();
    }

    /**
     * Runs the command from the "choose_music" broadcast with a spinner dialog. On success it
     * rewinds the video and calls prepareMediaPlayer to load the chosen music into the
     * MediaPlayer. A failure only closes the dialog and leaves the previous music player in place.
     */
    private void runFfmpeg(String[] command) {
        try {
            converter.execute(command, new FFmpegListener() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("Failed   " + message);

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    Logger.log("Successs  ad\u0111     " + message);

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (videoPlayer != null) {
                        videoPlayer.seekTo(0);
                    }

                    prepareMediaPlayer();
                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onStart() {
                    // Uses the dialog the receiver built just before calling runFfmpeg.
                    progressDialog.show();
                }
            });
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores videoWidth and videoHeight from the source resolution, undoing any size the spinner
     * set.
     */
    private void parseResolution(){
        String[] split = resolution.split("x");
        videoWidth = Integer.parseInt(split[0]);
        videoHeight = Integer.parseInt(split[1]);
    }
}
