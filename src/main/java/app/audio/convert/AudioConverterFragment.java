/*
 * Lets the user preview a video, trim a time range on a timeline and pick an output audio format
 * and bitrate. It then builds an ffmpeg argument array and hands it to ConvertService through an
 * Intent. initViews runs readArguments first, because the player and timeline setup read the
 * videoModel, playButton and timeline it fills. The format and bitrate menus write the shared
 * fields selectedExtension, selectedBitrate, m4aBitrate, m4aSelected and aacCopy, and convertFile
 * reads all of them. Saving runs in this order: the toolbar save item calls startSave, which opens
 * a FileNameDialog; its onNameEntered callback then calls convertFile, which starts the service.
 */
package app.audio.convert;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.audio.dialog.FileNameDialog;
import app.audio.listener.FileNameDialogListener;
import app.audio.util.Logger;
import app.audio.util.Preferences;
import app.audio.util.toast.ToastUtils;
import app.ffmpeg.android.exec.FFmpegRunner;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.lachkar.edit_video.maker.lachkar.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Serves as the click listener for the play button, the format and bitrate rows and the control
 * area, and as the callback target for the name dialog.
 */
public class AudioConverterFragment extends BaseFragment implements View.OnClickListener,
    VideoControllerView.VideoControllerListener, FileNameDialogListener {

  private static final String MP4_EXTENSION = ".mp4";
  /**
   * Indexes into the parallel extensions and formatLabels arrays; index 3 (FORMAT_M4A + 1) is AAC.
   */
  private static final int FORMAT_MP3 = 0;
  private static final int FORMAT_WAV = 1;
  private static final int FORMAT_M4A = 2;
  private static final int DEFAULT_M4A_INDEX = FORMAT_M4A;

  private VideoTimelineView timeline;
  View formatButton;
  View bitrateButton;
  private TextView formatText;
  private TextView bitrateText;
  private VideoModel videoModel;
  private BetterVideoPlayer player;
  private RangeSeekBar rangeSeekBar;
  private int durationSeconds;
  private String bitrate = "128k";
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  private FFmpegRunner converter;
  private FileNameDialog saveDialog;
  private String pendingName;
  private String defaultExtension = ".mp3";
  private String selectedExtension = null;
  private String selectedBitrate = null;
  private String pendingExtension = null;
  private String[] ffmpegArgs;
  private String outputFile;
  private ProgressDialog progressDialog;
  /**
   * Parallel to formatLabels, so extensions[i] and formatLabels[i] describe the same choice.
   */
  private String[] extensions = new String[]{".mp3", ".wav", ".m4a", ".aac", ".ogv"};
  private String[] formatLabels = new String[]{"MP3", "WAV", "M4A", "AAC", "OGG"};
  /**
   * Parallel to bitrateValues: label i is shown while value i is passed to ffmpeg as "-b:a".
   */
  private String[] bitrateLabels = new String[]{"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
  private String[] bitrateValues = new String[]{"128k", "160k", "192k", "256k", "320k"};
  /**
   * The M4A menu offers only three rates, so these arrays are indexed 0..2 rather than 0..4.
   */
  private String[] m4aBitrateValues = new String[]{"128k", "192k", "256k"};
  private String[] m4aBitrateLabels = new String[]{"128kbps", "192kbps", "256kbps"};
  private String m4aBitrate = null;
  /**
   * When true, convertFile copies the audio stream without re-encoding and ignores any bitrate.
   */
  private boolean aacCopy = false;
  private boolean seeking;
  /**
   * Created lazily by scheduleHideControls, so it stays null until playback first starts;
   * showControls checks for that.
   */
  private Handler handler;
  private boolean controlsVisible = true;
  private boolean m4aSelected = false;
  private boolean timeWarningShown = false;
  private boolean isMp4Source = false;
  ImageView playButton;
  private boolean saveCompleted = false;
  private View placeholderView;
  public static int defaultFormatIndex = DEFAULT_M4A_INDEX;
  public static int lastFormatIndex;

  public AudioConverterFragment() {
  }
  /**
   * Clearing the handler's queue first keeps at most one hide pending, so each call restarts the
   * 2000 ms delay instead of stacking fades.
   */
  private void scheduleHideControls() {
    if (handler == null) {
      handler = new Handler();
    } else {
      handler.removeCallbacksAndMessages(null);
    }

    handler.postDelayed(() -> {
      controlsVisible = false;
      playButton.animate().cancel();
      playButton.setAlpha(1f);
      playButton.setVisibility(View.VISIBLE);
      playButton.animate()
          .alpha(0f)
          .setInterpolator(new DecelerateInterpolator())
          .setListener(new PlayButtonFadeListener(this))
          .start();
    }, 2000);
  }

  private void bindViews() {
    bitrateButton = findView(R.id.view_bitrate);
    formatButton = findView(R.id.view_format);
    bitrateButton.setOnClickListener(this);
    formatButton.setOnClickListener(this);
  }

  /**
   * Non-cancelable horizontal dialog whose only way out is its Cancel button, which routes to
   * cancelSave.
   */
  private void showSaveProgressDialog() {
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setTitle(getString(R.string.progress_dialog_saving));
    progressDialog.setProgress(0);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        getString(android.R.string.cancel),
        (dialog, which) -> cancelSave());
    progressDialog.show();
  }

  private void setupVideoPlayer() {
    // The player is given a file Uri, so videoModel.getPath() must be a local file path.
    Uri videoUri = Uri.fromFile(new File(videoModel.getPath()));
    player = findView(R.id.bvp);
    player.setAutoPlay(false);
    player.setHideControlPlay(true);
    player.setSource(videoUri);
    player.setHideControlsOnPlay(true);
    player.setBottomProgressBarVisibility(false);
    player.enableSwipeGestures(getActivity().getWindow());
    player.setCallback(new BetterVideoCallback() {
      @Override
      public void onPlayStateChanged(boolean isPlaying) {
        playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video
            : R.drawable.ic_play_video);
        if (isPlaying) {
          Logger.debug("xxxffff updaeeeeee");
          scheduleHideControls();
        } else {
          showControls();
          Logger.debug("xxxffff updaeeeeee 11111111");
        }
      }

      @Override
      public void onToggleControls(BetterVideoPlayer betterVideoPlayer, boolean isShowing) {
      }

      @Override
      public void onPrepared(BetterVideoPlayer player) {
        Logger.debug("Prepared");
      }

      @Override
      public void onPreparing(BetterVideoPlayer player) {
        Logger.debug("Preparing");
      }

      @Override
      public void onStopped(BetterVideoPlayer betterVideoPlayer) {
        Logger.debug(" Stop video ");
      }

      @Override
      public void onCompletion(BetterVideoPlayer betterVideoPlayer) {
        Logger.debug("xxxx complete create: 222222222");
        saveCompleted = true;
        playButton.setImageResource(R.drawable.ic_play_video);
        showControls();
      }

      @Override
      public void onStarted(BetterVideoPlayer betterVideoPlayer) {
        saveCompleted = false;
      }

      @Override
      public void onPaused(BetterVideoPlayer player) {
        Logger.debug("betterVideoplayer Paused");
      }

      @Override
      public void onBuffering(int percent) {
        Logger.debug("Buffering " + percent);
      }

      // An unplayable source shows an error toast and leaves the screen by popping the back stack.
      @Override
      public void onError(BetterVideoPlayer player, Exception e) {
        Logger.debug("Errorxxx " + e.getMessage());
        ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file),
            ToastUtils.TYPE_ERROR, 3).show();
        getFragmentManager().popBackStack();
      }

      @Override
      public void onPositionChanged(int position, BetterVideoPlayer betterVideoPlayer) {
      }
    });
    // Stop at the right trim edge and rewind to the left one
    player.setProgressCallback((currentPosition, duration) -> {
      // Positions are in milliseconds: with a 10000 ms video and right progress 0.75, endDuration
      // is 7500, so reaching 7500 pauses and seeks back to a left edge of 0.25 × 10000 = 2500.
      long startDuration =
          Math.round(((timeline.getLeftProgress() * timeline.getVideoLength())));
      long endDuration = Math.round(timeline.getRightProgress() * timeline.getVideoLength());
      if (currentPosition >= endDuration) {
        Logger.debug("xxxx complete create: 111111");
        try {
          // The player is checked for prepared and playing state first, so the rewind runs once
          // per pass over the edge rather than on every later tick while paused.
          if (player.isPrepared() && player.isPlaying()) {
            player.pause();
            player.seekTo((int) startDuration);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void setupTimeline() {
    timeline.clearFrames();
    timeline.setVideoPath(videoModel.getPath());
    // Every drag pauses playback and seeks the player to the new left edge, so the preview always
    // starts at the trim start.
    timeline.setOnProgressChangeListener((progress, leftProgress, rightProgress) -> {
      seeking = true;
      if (player == null) {
        return;
      }

      if (player.isPlaying()) {
        player.pause();
      }
      Logger.debug("xxx right: " + rightProgress + "___" + leftProgress);
      // timeWarningShown shows the "too short" toast once per dip below 1000 and re-arms it only
      // after the gap grows back to 1000 or more.
      if ((rightProgress - leftProgress) < 1000 && !timeWarningShown) {
        timeWarningShown = true;
        ToastUtils.makeText(requireContext(),
            getString(R.string.time_video_failed), ToastUtils.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
      } else if ((rightProgress - leftProgress) >= 1000) {
        timeWarningShown = false;
      }
      player.seekTo(Math.round((timeline.getLeftProgress() * timeline.getVideoLength())));
      showControls();
    });

    // A non-positive length means the timeline could not read the video, so the screen is closed.
    if (timeline.getVideoLength() <= 0) {
      ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file),
          ToastUtils.TYPE_ERROR, 3).show();
      getFragmentManager().popBackStack();
    }
  }

  private void readArguments() {
    if (getArguments() == null) {
      getFragmentManager().popBackStack();
    }
    converter = FFmpegRunner.getInstance(getContext());
    // Callers must supply a "video_model" parcelable and may set "extra_is_mp4_video"; see
    // newInstance.
    videoModel = getArguments().getParcelable("video_model");
    isMp4Source = getArguments().getBoolean("extra_is_mp4_video");

    formatText = findView(R.id.tv_show_format);
    bitrateText = findView(R.id.tv_show_bitrate);
    timeline = findView(R.id.video_timeline);
    playButton = findView(R.id.iv_play);
    playButton.setOnClickListener(this);

    findView(R.id.view_control).setOnClickListener(this);

    // An MP4 source starts in AAC stream-copy mode with the bitrate row grayed, since copying
    // keeps the source bitrate; any other source starts as MP3 with the bitrate row active.
    if (isMp4Source) {
      Logger.debug("xxx 111111111 : " + videoModel.getPath());
      setBitrateDimmed(true);
      aacCopy = true;
      formatText.setText(
          "AAC " + "(" + getString(R.string.fast) + ")");
    } else {
      Logger.debug("xxx 2222222 : " + videoModel.getPath());
      aacCopy = false;
      formatText.setText("MP3");
      setBitrateDimmed(true);
      setBitrateDimmed(false);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_play:
        togglePlayback();
        break;
      case R.id.view_format:
        showFormatMenu();
        break;
      case R.id.view_bitrate:
        showBitrateMenu(true, true);
        break;
      // Tapping the video area while playing either just restarts the hide timer (controls already
      // visible and playback not completed) or shows them and schedules a hide; when paused it
      // only reveals hidden controls.
      case R.id.view_control:
        if (isPlayerPlaying()) {
          if (areControlsVisible() && !saveCompleted) {
            Logger.debug("xxx 11111");
            scheduleHideControls();
            return;
          }
          Logger.debug("xxx 22222");
          showControls();
          scheduleHideControls();
        } else {
          Logger.debug("xxx 33333");
          if (areControlsVisible()) return;
          showControls();
        }
        break;
      default:
        break;
    }
  }

  private boolean isPlayerPlaying() {
    return player != null && player.isPlaying();
  }

  private boolean areControlsVisible() {
    return controlsVisible;
  }

  /**
   * Refuses to play selections under 1000 ms: with a 10000 ms video and edges 0.10 and 0.19, the
   * range is 1000 to 1900, a length of 900, so only a toast is shown.
   */
  private void togglePlayback() {
    int leftDuration =
        Math.round((timeline.getLeftProgress() * timeline.getVideoLength()));
    int rightDuration =
        Math.round(((timeline.getRightProgress() * timeline.getVideoLength())));
    int duration = rightDuration - leftDuration;
    if (duration < 1000) {
      ToastUtils.makeText(requireContext(),
          getString(R.string.time_fail), ToastUtils.STYLE_DEFAULT, 3).show();
      return;
    }
    if (player != null) {
      player.togglePlayback();
    }
  }

  private void showFormatMenu() {
    // MP4 sources get a menu with an extra AAC stream-copy item, and each choice also grays or
    // ungrays the bitrate row.
    if (isMp4Source) {
      final PopupMenu popupMenu = new PopupMenu(getContext(), formatButton);
      popupMenu.inflate(R.menu.menu_video_convert);
      // The copy item's title is set in code to match the label readArguments writes for the same
      // mode.
      popupMenu.getMenu().findItem(R.id.item_aac_copy)
          .setTitle("AAC " + "(" + getString(R.string.fast) + ")");
      popupMenu.show();

      popupMenu.setOnMenuItemClickListener(item -> {
        switch (item.getItemId()) {
          case R.id.item_mp3:
            selectFormat(FORMAT_MP3, popupMenu);
            showBitrateMenu(false, false);
            setBitrateDimmed(false);
            break;
          case R.id.item_wav:
            selectFormat(FORMAT_WAV, popupMenu);
            showBitrateMenu(false, false);
            setBitrateDimmed(false);
            break;
          case R.id.item_m4a:
            selectFormat(FORMAT_M4A, popupMenu);
            showBitrateMenu(false, true);
            setBitrateDimmed(false);
            break;
          case R.id.item_aac:
            // FORMAT_M4A + 1 is index 3, selecting ".aac" and the "AAC" label.
            selectFormat(FORMAT_M4A + 1, popupMenu);
            showBitrateMenu(false, false);
            setBitrateDimmed(false);
            break;
          case R.id.item_aac_copy:
            // Stream copy bypasses selectFormat, so selectedExtension keeps its last value;
            // convertFile still switches to ".aac" because it checks aacCopy.
            aacCopy = true;
            formatText.setText(
                "AAC " + "(" + getString(R.string.fast) + ")");
            setBitrateDimmed(true);
            break;
        }
        popupMenu.dismiss();
        return false;
      });
      return;
    }

    final PopupMenu popupMenu = new PopupMenu(getContext(), formatButton);
    popupMenu.inflate(R.menu.menu_format);
    popupMenu.show();

    popupMenu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.item_mp3:
          selectFormat(FORMAT_MP3, popupMenu);
          // These calls pass resetToDefault false, so the bitrate menu is not shown; the bitrate
          // is silently reset to the first entry for the new format.
          showBitrateMenuSimple(false, false);
          break;
        case R.id.item_wav:
          selectFormat(FORMAT_WAV, popupMenu);
          showBitrateMenuSimple(false, false);
          break;
        case R.id.item_m4a:
          selectFormat(FORMAT_M4A, popupMenu);
          showBitrateMenuSimple(false, true);
          break;
        case R.id.item_aac:
          selectFormat(FORMAT_M4A + 1, popupMenu);
          showBitrateMenuSimple(false, false);
          break;
      }
      popupMenu.dismiss();
      return false;
    });
  }

  /**
   * Cancels any pending hide, then fades the button in from 0 to 1.
   */
  private void showControls() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    controlsVisible = true;

    playButton.animate().cancel();
    playButton.setAlpha(0f);
    playButton.setVisibility(View.VISIBLE);
    // setListener(null) removes the fade-out listener that scheduleHideControls set, because a
    // view's animator keeps its listener across animations.
    playButton.animate()
        .alpha(1f)
        .setListener(null)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Stops a running ffmpeg process, then deletes the partial output; outputFile must already hold
   * the path that convertFile built.
   */
  private void cancelSave() {
    if (converter.isCommandRunning()) {
      converter.killRunningProcesses();
    }

    if (new File(outputFile).exists()) {
      new File(outputFile).delete();
    }

    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private boolean startSave() {
    pausePlayback();
    // ADJUST_PAN lets the keyboard pan the window over the name dialog; onDestroy sets
    // ADJUST_RESIZE again.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Edges are rounded to whole seconds, half up: with a 10000 ms video and edges 0.20 and 0.26,
    // the edges become 2 and 3 (from 2.6), so durationSeconds is 1 and the save goes ahead.
    int leftDuration =
        Math.round((timeline.getLeftProgress() * timeline.getVideoLength()) / 1000);
    int rightDuration =
        Math.round(((timeline.getRightProgress() * timeline.getVideoLength()) / 1000));
    durationSeconds = rightDuration - leftDuration;

    if (durationSeconds < 1) {
      ToastUtils.makeText(getContext(), getString(R.string.time_fail),
          ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
      return true;
    }

    // The US locale keeps the timestamp digits ASCII whatever the device language.
    String timestamp = dateFormat.format(System.currentTimeMillis());
    String audioName = "AC_" + timestamp;
    saveDialog =
        new FileNameDialog(getContext(), this, audioName, getString(R.string.save));
    saveDialog.show();
    return true;
  }

  @Override
  public void onDialogCancelled() {
    if (saveDialog == null) return;
    saveDialog.dismiss();
  }

  @Override
  public void onInvalidCharacters() {
    ToastUtils.makeText(getContext(),
            getString(R.string.name_file_can_not_contain_character),
            ToastUtils.TYPE_ERROR, 3)
        .show();
  }

  @Override
  public void onNameEntered(String name, String extension) {
    // The extension from the dialog is not used; convertFile takes it from the current format
    // selection.
    convertFile(name);
  }

  @Override
  public void onDialogDismissed() {
    // Resets the flag that setupTimeline sets on each drag.
    seeking = false;
  }

  @Override
  public void onDestroy() {
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    pausePlayback();
  }

  @Override
  public void onSaveDialogOpened() {

  }

  @Override
  public void onSaveDialogClosed() {

  }

  @Override
  public void onEmptyName() {
    ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty),
            ToastUtils.TYPE_ERROR, 3)
        .show();
  }

  @Override
  public void setupToolbar() {
    super.setupToolbar();
    getToolbar().getMenu().clear();
    getToolbar().setTitle(getString(R.string.video_to_mp3));
    getToolbar().setNavigationIcon(R.drawable.ic_back);

    getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    getToolbar().inflateMenu(R.menu.menu_save);
    getToolbar().getMenu()
        .findItem(R.id.item_save)
        .setOnMenuItemClickListener(item -> {
          startSave();
          return true;
        });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.videotomp3;
  }

  @Override
  public void initViews() {
    readArguments();
    bindViews();
    setupVideoPlayer();
    setupTimeline();
  }

  /**
   * Shows the controls after pausing, so the play button is visible again when the user returns.
   */
  public void pausePlayback() {
    if (player != null && player.isPlaying()) {
      player.pause();
      showControls();
    }
  }

  /**
   * Writes both m4aBitrate and selectedBitrate but leaves m4aSelected unchanged, so the M4A state
   * comes from the format or menu setup.
   */
  private void selectM4aBitrate(int index, PopupMenu popupMenu) {
    m4aBitrate = m4aBitrateValues[index];
    selectedBitrate = m4aBitrate;
    bitrateText.setText(m4aBitrateLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * Any explicit format choice ends stream-copy mode and sets m4aSelected only for index 2.
   */
  private void selectFormat(int index, PopupMenu popupMenu) {
    if (index == FORMAT_M4A) {
      m4aSelected = true;
    } else {
      m4aSelected = false;
    }
    selectedExtension = extensions[index];
    aacCopy = false;
    formatText.setText(formatLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * The Bundle must carry the "video_model" parcelable read in readArguments.
   */
  public static AudioConverterFragment newInstance(Bundle args) {
    AudioConverterFragment fragment = new AudioConverterFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Does nothing in stream-copy mode. With resetToDefault true (the bitrate row's tap) it selects
   * 128k and then shows the menu; otherwise it only applies the first entry of the M4A or general
   * list without showing anything.
   */
  private void showBitrateMenu(boolean resetToDefault, boolean defaultIsM4a) {
    if (aacCopy) {
      return;
    }

    PopupMenu bitratePopup = new PopupMenu(getContext(), bitrateButton);
    // The menu layout follows selectedExtension, which is null until a format is picked, so the
    // general five-rate menu is the fallback.
    if (selectedExtension != null) {
      if (selectedExtension.equals(extensions[FORMAT_M4A])) {
        m4aSelected = true;
        bitratePopup.inflate(R.menu.menu_bitrate_m4a);
      } else {
        m4aSelected = false;
        bitratePopup.inflate(R.menu.menu_bitrate);
      }
    } else {
      m4aSelected = false;
      bitratePopup.inflate(R.menu.menu_bitrate);
    }

    if (resetToDefault) {
      selectBitrate(0, bitratePopup);
      bitratePopup.show();
    } else if (defaultIsM4a) {
      selectM4aBitrate(0, bitratePopup);
    } else {
      selectBitrate(0, bitratePopup);
    }

    // The same item id maps to different indexes per menu: item_192 is M4A index 1 but general
    // index 2, matching each value array.
    bitratePopup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.item_128:
          if (m4aSelected) {
            selectM4aBitrate(0, bitratePopup);
          } else {
            selectBitrate(0, bitratePopup);
          }
          break;
        case R.id.item_160:
          selectBitrate(1, bitratePopup);
          break;
        case R.id.item_192:
          if (m4aSelected) {
            selectM4aBitrate(1, bitratePopup);
          } else {
            selectBitrate(2, bitratePopup);
          }
          break;
        case R.id.item_256:
          if (m4aSelected) {
            selectM4aBitrate(2, bitratePopup);
          } else {
            selectBitrate(3, bitratePopup);
          }
          break;
        case R.id.item_320:
          selectBitrate(4, bitratePopup);
          break;
      }
      bitratePopup.dismiss();
      // Returning false leaves the click unconsumed, but the popup is already closed by the
      // explicit dismiss.
      return false;
    });
  }

  private void convertFile(String audioName) {
    // The saved folder is joined directly to the file name, so a stored value must end with a path
    // separator, as the default "/VideoEditor/" does.
    outputFile = Preferences.getInstance()
        .get("local_save_file", String.class, "");

    if (TextUtils.isEmpty(outputFile)) {
      outputFile = Environment.getExternalStorageDirectory()
          .getAbsolutePath() + "/VideoEditor/";
    }
    if (!new File(outputFile).exists()) {
      new File(outputFile).mkdirs();
    }

    // The M4A choice always forces the ".m4a" extension. The commands read selectedBitrate, which
    // selectM4aBitrate sets with m4aBitrate; both get a 128k default.
    if (m4aSelected) {
      selectedExtension = ".m4a";
      if (m4aBitrate == null) {
        m4aBitrate = "128k";
      }
      if (selectedBitrate == null) {
        selectedBitrate = "128k";
      }
    } else if (aacCopy) {
      selectedExtension = ".aac";
    } else {
      if (selectedExtension == null) {
        selectedExtension = ".mp3";
      }
      if (selectedBitrate == null) {
        selectedBitrate = "128k";
      }
    }
    // With name "AC_x", the MP3 default and the default folder, the path ends in
    // "/VideoEditor/AC_x.mp3".
    outputFile = outputFile + audioName + selectedExtension;
    // Uses the same whole-second rounding as startSave, so -ss and -t are integers in seconds.
    int leftDuration =
        Math.round((timeline.getLeftProgress() * timeline.getVideoLength()) / 1000);
    int rightDuration =
        Math.round(((timeline.getRightProgress() * timeline.getVideoLength()) / 1000));
    int duration = rightDuration - leftDuration;

    // A zero-second range starts no service, though outputFile already holds the full path.
    if (duration == 0) {
      return;
    }

    // Source-path checks use contains, so an extension anywhere in the path, such as in a folder
    // name, also matches.
    if (aacCopy) {
      // "-ss" follows "-i", so ffmpeg seeks by decoding up to the start, and "-acodec copy" writes
      // the audio bytes unchanged.
      ffmpegArgs = new String[] {
          "-i", videoModel.getPath(),
          "-ss", leftDuration + "",
          "-t", String.valueOf(duration),
          "-acodec", "copy",
          "-metadata", "title=" + audioName,
          "-metadata", "artist=<unknown>",
          "-metadata", "album=<unknown>",
          outputFile
      };
    } else if (videoModel.getPath()
        .contains(".mp4") && outputFile.contains(".mp4") ||
        videoModel.getPath()
            .contains(".flv") && outputFile.contains(".aac")) {

      // .mp4 => .mp4 || .flv => .aac
      ffmpegArgs = new String[] {
          "-i", videoModel.getPath(),
          "-ss", leftDuration + "",
          "-t", String.valueOf(duration),
          "-b:a", selectedBitrate,
          "-metadata", "title=" + audioName,
          "-metadata", "artist=<unknown>",
          "-metadata", "album=<unknown>",
          outputFile
      };
    } else if (videoModel.getPath()
        .contains(".avi") && outputFile.contains(".m4a") ||
        (outputFile.contains(".m4a") && videoModel.getPath()
            .contains(".flv"))) {
      // "-vn" writes no video stream; ffmpeg chooses the M4A muxer and its AAC encoder from the
      // file name.
      ffmpegArgs = new String[] {
          "-i", videoModel.getPath(),
          "-ss", leftDuration + "",
          "-t", String.valueOf(duration),
          "-ar", "44100",
          "-b:a", selectedBitrate,
          "-metadata", "title=" + audioName,
          "-metadata", "artist=<unknown>",
          "-metadata", "album=<unknown>",
          "-vn", outputFile
      };
    } else if (videoModel.getPath()
        .contains(".flv") || outputFile.contains(".m4a") ||
        videoModel.getPath()
            .contains(".avi")) {

      // "-map 0:a" keeps only the audio streams of the input, at 44100 Hz and selectedBitrate.
      ffmpegArgs = new String[] {
          "-i", videoModel.getPath(),
          "-ss", leftDuration + "",
          "-t", String.valueOf(duration),
          "-map", "0:a",
          "-ar", "44100",
          "-b:a", selectedBitrate,
          "-metadata", "title=" + audioName,
          "-metadata", "artist=<unknown>",
          "-metadata", "album=<unknown>",
          outputFile
      };
    } else {
      // Covers every remaining case, e.g. an .mp4 source to .mp3, .wav or .aac: "-vn" drops video
      // and the audio is re-encoded at 44100 Hz and selectedBitrate.
      ffmpegArgs = new String[] {
          "-i", videoModel.getPath(),
          "-ss", leftDuration + "",
          "-t", String.valueOf(duration),
          "-vn",
          "-b:v", "2600k",
          "-minrate", "1M",
          "-maxrate", "1M",
          "-bufsize", "2600k",
          "-ar", "44100",
          "-b:a", selectedBitrate,
          "-metadata", "title=" + audioName,
          "-metadata", "artist=<unknown>",
          "-metadata", "album=<unknown>",
          outputFile
      };
    }

    // Long.parseLong throws NumberFormatException if the model's duration string is not a plain
    // integer; "extra_duration_destination_file" carries the trimmed length in whole seconds.
    Intent intent =
        new Intent(getContext(), ConvertService.class).setAction(
            "action_convert")
            .putExtra("extra_command_execute", ffmpegArgs)
            .putExtra("extra_video_path", videoModel.getPath())
            .putExtra("extra_video_title", audioName)
            .putExtra("extra_new_video_path", outputFile)
            .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
            .putExtra("extra_type_convert", 4)
            .putExtra("extra_duration_destination_file", duration);
    requireContext().startService(intent);
  }

  private void setBitrateDimmed(boolean isDimmed) {
    if (isDimmed) {
      // Opaque gray (ARGB 0xFF888888) marks the bitrate as not applicable.
      bitrateText.setTextColor(0xFF888888);
    } else {
      bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
    }
  }

  /**
   * Clears m4aSelected, so until an M4A rate is picked again convertFile takes its non-M4A path
   * with this value.
   */
  private void selectBitrate(int index, PopupMenu popupMenu) {
    m4aSelected = false;
    selectedBitrate = bitrateValues[index];
    bitrateText.setText(bitrateLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * Used for non-MP4 sources: unlike showBitrateMenu it has no stream-copy guard, and with
   * resetToDefault true it only shows the menu without preselecting a rate.
   */
  private void showBitrateMenuSimple(boolean resetToDefault, boolean defaultIsM4a) {
    PopupMenu bitratePopup = new PopupMenu(getContext(), bitrateButton);

    if (selectedExtension != null) {
      if (selectedExtension.equals(extensions[FORMAT_M4A])) {
        bitratePopup.inflate(R.menu.menu_bitrate_m4a);
        m4aSelected = true;
      } else {
        bitratePopup.inflate(R.menu.menu_bitrate);
        m4aSelected = false;
      }
    } else {
      bitratePopup.inflate(R.menu.menu_bitrate);
      m4aSelected = false;
    }

    if (resetToDefault) {
      bitratePopup.show();
    } else if (defaultIsM4a) {
      selectM4aBitrate(0, bitratePopup);
    } else {
      selectBitrate(0, bitratePopup);
    }

    // Same id-to-index mapping as in showBitrateMenu, keyed on the m4aSelected value set just
    // above.
    bitratePopup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.item_128:
          if (m4aSelected) {
            selectM4aBitrate(0, bitratePopup);
          } else {
            selectBitrate(0, bitratePopup);
          }
          break;
        case R.id.item_160:
          selectBitrate(1, bitratePopup);
          break;
        case R.id.item_192:
          if (m4aSelected) {
            selectM4aBitrate(1, bitratePopup);
          } else {
            selectBitrate(2, bitratePopup);
          }
          break;
        case R.id.item_256:
          if (m4aSelected) {
            selectM4aBitrate(2, bitratePopup);
          } else {
            selectBitrate(3, bitratePopup);
          }
          break;
        case R.id.item_320:
          selectBitrate(4, bitratePopup);
          break;
      }
      bitratePopup.dismiss();
      return false;
    });
  }
}
