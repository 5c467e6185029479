/*
 * Lets the user pick an audio track from the device, play a chosen part of it and hand a trim job
 * back to the caller. initViews binds the list adapter to allMusic and starts LoadMusicTask, which
 * scans on a background thread and refills the list on the main thread. Selecting a track, or
 * pressing next, previous or play, goes through playTrack, which uses playerState to pause, resume
 * or load a new MediaPlayer. The RangeSeekBar holds the chosen start and end in milliseconds. The
 * done menu item checks the range and, through exportTrimmedClip, pops this fragment and
 * broadcasts an ffmpeg argument array plus the output path.
 */
package app.audio.convert;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.adapter.MusicAdapter;
import app.audio.config.AppConfig;
import app.audio.util.FileUtils;
import app.audio.util.Logger;
import app.audio.util.toast.ToastUtils;
import app.ffmpeg.android.exec.FFmpegRunner;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.google.android.gms.ads.AdView;
import com.lachkar.edit_video.maker.lachkar.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseMusicFragment extends BaseFragment implements MusicAdapter.OnMusicSelectedListener, View.OnClickListener {
    public static String selectedMusicPath;
    private ImageView nextButton, previousButton, playButton;
    private TextView songNameView, noAudioText, addMusicText;
    private RangeSeekBar<Integer> rangeSeekBar;
    private MusicAdapter musicAdapter;
    private FFmpegRunner converter;
    private RecyclerView musicListView;
    private MusicModel currentMusic;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Whole-second trim values computed from the seek bar's millisecond selection by
     * onDoneSelected and exportTrimmedClip; trimDuration must be positive before an export starts.
     */
    int trimDuration = 0, trimStart = 0, trimEnd = 0;
    private MediaPlayer mediaPlayer = null;
    private SearchView searchView;
    /**
     * next and previous look up currentIndex again by currentPath, so the position stays right
     * after allMusic is replaced by a filter result.
     */
    private int currentIndex = 0;
    private String currentPath;
    private List<MusicModel> allMusic = new ArrayList<>();
    private String outputPath = null;
    private AdView adView;
    private boolean isLoading = false;
    private boolean isLoaded = false;
    private List<MusicModel> loadedMusic = new ArrayList<>();
    /**
     * Set by the polling loop in startPlayback when playback reaches the end of the range;
     * resumePlayback then seeks back to the range start once and clears it.
     */
    private boolean needsSeekToStart = false;
    private View contentView;
    boolean showAddMusicHint = false;
    private Handler handler;
    /**
     * Instance ints used as a three-state enum. playTrack branches on playerState: PLAYING pauses,
     * PAUSED resumes, and STOPPED loads the track at the given index.
     */
    private int STATE_STOPPED = 0;
    private int STATE_PLAYING = 1;
    private int STATE_PAUSED = 2;
    private int playerState = STATE_STOPPED;
    /**
     * pendingSeek is set on every range change, so the next resume restarts from the new start.
     * playbackError is set when the player reports an error or the source cannot be opened, and it
     * blocks range handling and export; it is cleared in the prepared listener.
     */
    private boolean pendingSeek = false, playbackError = false;

    /**
     * Each call starts a new scan task, and that task replaces the contents of both lists rather
     * than appending to them.
     */
    private void loadMusic() {
        new LoadMusicTask().execute();
    }

    /**
     * loadedMusic keeps the full device list as the source for filtering; allMusic is what is
     * shown. Both are cleared and refilled in place, allMusic on the main thread after the scan, so
     * allMusic stays the same list object that initViews passed to the adapter.
     */
    private class LoadMusicTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread. loadedMusic is cleared first so a repeated scan replaces
            // entries instead of duplicating them; requireContext throws if the fragment is
            // detached by then.
            loadedMusic.clear();
            loadedMusic.addAll(FileUtils.getMusicList(requireContext()));
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // allMusic is filled here, on the main thread, so the adapter only sees the new
            // contents together with notifyDataSetChanged.
            allMusic.clear();
            allMusic.addAll(loadedMusic);
            musicAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    public static ChooseMusicFragment newInstance() {
        Bundle args = new Bundle();
        ChooseMusicFragment fragment = new ChooseMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pauses audible playback before the export. A playbackError from the last attempt blocks the
     * export with a failure toast; "temp" becomes the base name "temp1" in exportTrimmedClip.
     */
    private void exportClip() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        if (playbackError) {
            Toast.makeText(requireContext(), getString(R.string.msg_file_failed), Toast.LENGTH_SHORT).show();
        } else {
            exportTrimmedClip("temp");
        }
    }

    /**
     * With no player it returns without touching the button, so onPause before any track is chosen
     * does nothing. Otherwise it shows the play icon and marks PAUSED even if the player was not
     * playing.
     */
    private void pausePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        playerState = STATE_PAUSED;
    }

    /**
     * The range is checked in whole seconds. For example, 1500 and 4200 ms give 1 and 4, a 3
     * second span. By contrast, 1200 and 1900 ms both give 1, so no player is made and a time_fail
     * toast appears. playerState is still set to PLAYING on that path.
     */
    private void startPlayback( ) {
        playerState = STATE_PLAYING;

        int startSec = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
        int endSec = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
        int durationSec = endSec - startSec;

        if (durationSec > 0) {
            try {
                // prepare() is synchronous: it blocks until the source is ready and throws
                // IOException for a file it cannot open, which the catch below handles.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentMusic.getPath());
                mediaPlayer.prepare();

                // When called, this clears playbackError, starts the player and seeks to the range
                // start in milliseconds.
                mediaPlayer.setOnPreparedListener(player -> {
                    playbackError = false;
                    Logger.log("xxx onPrepare: 111");
                    player.start();
                    player.seekTo(rangeSeekBar.getSelectedMinValue());
                });

                // Completion resets the state to STOPPED, so the next play press reloads the track
                // instead of resuming it.
                mediaPlayer.setOnCompletionListener(player -> {
                    Logger.log(" onComplelteeeeeeeeee");
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playerState = STATE_STOPPED;
                });

                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener, which resets the button and state.
                mediaPlayer.setOnErrorListener((player, what, extra) -> {
                    Logger.log("xxx onError: 111");
                    playbackError = true;
                    Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
                    return false;
                });

                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException e) {
                Logger.log("xxx onIOExeption");
                playbackError = true;
                Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
        }

        if (handler == null) {
            handler = new Handler();
        }
        // The poll pauses once the position is within one second of the range end. With a max of
        // 30000 ms it pauses at 29000 ms or later, and it sets needsSeekToStart so the next resume
        // starts again from the range start. It reposts itself every second until onDestroy
        // removes the handler's callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        int endPosition = rangeSeekBar.getSelectedMaxValue() - 1000;
                        if (currentPosition >= endPosition) {
                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            needsSeekToStart = true;
                            mediaPlayer.pause();
                            playerState = STATE_PAUSED;
                        }
                    } catch (Exception e) {
                        // getCurrentPosition can throw on a player in an error state; the
                        // exception is printed and the poll keeps running.
                        e.printStackTrace();
                    }
                }
                // Tiếp tục 1 giây sau
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Resumes the existing player. After a range change (pendingSeek), it refuses a span under one
     * whole second and otherwise restarts from the new range start. After the poll has stopped
     * playback at the end, it also seeks back to the start.
     */
    private void resumePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (pendingSeek) {
            int startSec = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
            int endSec = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
            int durationSec = endSec - startSec;

            if (durationSec < 1) {
                ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
                return;
            }

            mediaPlayer.start();
            mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue());
            pendingSeek = false;
        } else {
            mediaPlayer.start();
        }

        if (needsSeekToStart) {
            needsSeekToStart = false;
            mediaPlayer.seekTo(rangeSeekBar.getSelectedMinValue());
        }

        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        playerState = STATE_PLAYING;
    }

    /**
     * Marks STOPPED and shows the play icon even when no player exists. Then it stops, resets and
     * releases the player; mediaPlayer is nulled so later calls see no player.
     */
    private void stopPlayback() {
        playerState = STATE_STOPPED;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the done menu item and always returns true so the click is consumed. With no scanned
     * tracks it closes the screen; without a chosen track it shows an error. Otherwise the range
     * must span at least one whole second: 2000 to 2999 ms gives 2 and 2, which is zero seconds
     * and is refused.
     */
    private boolean onDoneSelected() {
        if (searchView != null) {
            searchView.clearFocus();
        }

        // Uses loadedMusic, not allMusic, so an empty search result still counts as having music.
        if (loadedMusic == null || loadedMusic.size() == 0) {
            getFragmentManager().popBackStack();
        } else {
            if (currentPath == null) {
                ToastUtils.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
            } else {
                trimStart = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "");
                trimEnd = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "");
                trimStart = trimStart / 1000;
                trimEnd = trimEnd / 1000;
                trimDuration = trimEnd - trimStart;
                if (trimDuration > 0) {
                    exportClip();
                } else {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * noAudioText is shown exactly when the displayed list is empty.
     */
    private void updateEmptyView() {
        if (allMusic == null) {
            return;
        }
        if (allMusic.size() > 0) {
            noAudioText.setVisibility(View.GONE);
        } else {
            noAudioText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasMusic() {
        return allMusic != null && allMusic.size() > 0;
    }

    @Override
    public void onClick(View view) {
        // Both arrow handlers first find currentPath in allMusic (the last match wins if paths
        // repeat). They then set STOPPED so playTrack loads the new track instead of toggling.
        // Next wraps from the last track to the first; previous stays on the first track and
        // resets an out-of-range index to 0.
        switch (view.getId()) {
            case R.id.iv_next:
                if (allMusic.size() > 0) {
                    for (int i = 0; i < allMusic.size(); i++) {
                        if (currentPath.equals(allMusic.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playerState = STATE_STOPPED;
                    if (currentIndex < allMusic.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                    currentPath = allMusic.get(currentIndex).getPath();
                    playTrack(currentIndex);
                }
                break;
            case R.id.iv_play:
                // Toggles by state. When playerState is STOPPED, this reloads the track at
                // currentIndex from the start.
                playTrack(currentIndex);
                break;
            case R.id.iv_previous:
                if (allMusic.size() > 0) {
                    for (int i = 0; i < allMusic.size(); i++) {
                        if (currentPath.equals(allMusic.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playerState = STATE_STOPPED;
                    if (currentIndex > allMusic.size() - 1) {
                        currentIndex = 0;
                    } else if (currentIndex > 0) {
                        currentIndex--;
                    }
                    currentPath = allMusic.get(currentIndex).getPath();
                    Logger.log("xxx path: " + currentPath);
                    playTrack(currentIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes every pending callback on the handler, which ends the
        // once-per-second poll started by startPlayback.
        Logger.log("dessssssssssssssss troy");
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops audio when the fragment leaves the foreground; playback only continues after a
        // user press.
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logWithTag("xxx", " onResume  ");
        if (showAddMusicHint) {
            Toast.makeText(getContext(), getString(R.string.add_music), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // Clears the menu before inflating so repeated setup does not add duplicate items. The
        // back arrow pops this fragment without exporting.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(item -> onDoneSelected());
        setupSearch(getToolbar());
    }

    @Override
    public void initViews() {
        // ADJUST_RESIZE lets the window shrink for the keyboard while the search field has focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        converter = FFmpegRunner.getInstance(getContext());
        // The adapter is given allMusic itself, which is why LoadMusicTask refills that list in
        // place.
        musicAdapter = new MusicAdapter(getContext(), allMusic, this);
        musicListView = findView(R.id.rvMusicList);
        musicListView.setHasFixedSize(true);
        musicListView.setLayoutManager(new LinearLayoutManager(getContext()));
        musicListView.setAdapter(musicAdapter);
        noAudioText = findView(R.id.tv_no_audio);
        nextButton = findView(R.id.iv_next);
        previousButton = findView(R.id.iv_previous);
        playButton = findView(R.id.iv_play);
        addMusicText = findView(R.id.tv_add_music);
        songNameView = findView(R.id.tv_name_song);
        rangeSeekBar = findView(R.id.rangeSeekbar);
        contentView=findView(R.id.lnView);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        loadMusic();
    }

    private void filterMusic(String query) {
        // Always filters loadedMusic, the full scan, so each query searches every track rather
        // than the previous result. allMusic then points to the new list that is given to the
        // adapter.
        allMusic = FileUtils.filterByName(loadedMusic, query);
        musicAdapter.setData(allMusic);
    }

    /**
     * Builds ffmpeg arguments for the selected range in whole seconds: start 65400 ms and end
     * 95900 ms give -ss 65 and -t 30. Paths containing .flac are written without codec options.
     * Other inputs keep only audio streams (-map 0:a) and copy them unchanged (-c copy). The
     * fragment is popped before the broadcast, which is limited to this app's package.
     */
    private void exportTrimmedClip(String name) {
        // The output name is the base name plus "1", followed by the lowercased extension of the
        // source; buildOutputPath deletes any file already at that path.
        outputPath = buildOutputPath(name + "1", FileUtils.getFileExtension(currentPath).toLowerCase());
        int startMs = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "");
        int endMs = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "");
        int startSec = startMs / 1000;
        int durationSec = endMs / 1000 - startSec;
        trimDuration = durationSec;

        if (trimDuration > 0) {
            String[] command;
            if (currentPath.contains(".flac")) {
                command = new String[]{"-i", currentPath, "-ss", "" + startSec, "-t", String.valueOf(trimDuration), outputPath};
            } else {
                command = new String[]{"-i", currentPath, "-ss", "" + startSec, "-t", String.valueOf(trimDuration), "-map", "0:a", "-c", "copy", outputPath};
            }

            getFragmentManager().popBackStack();
            getContext().sendBroadcast(new Intent("choose_music").setPackage(getContext().getPackageName()).putExtra("command", command).putExtra("path_music", outputPath));
        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * index is only used in the STOPPED branch, where it is clamped to the last position: with 5
     * tracks, index 7 becomes 4. Loading resets the range to the whole track (0 to its duration in
     * ms) and replaces the range listener. It then releases any old player before starting a new
     * one.
     */
    public void playTrack(int index) {
        if (playerState == STATE_PLAYING) {
            pausePlayback();
        } else if (playerState == STATE_PAUSED) {
            resumePlayback();
        } else  {
            currentIndex = index;
            if (currentIndex >= allMusic.size() - 1) {
                currentIndex = allMusic.size() - 1;
            }

            currentMusic = allMusic.get(currentIndex);
            songNameView.setText(currentMusic.getTitle());
            rangeSeekBar.setRangeValues(0, Integer.parseInt(String.valueOf(currentMusic.getDurationMillis())));
            rangeSeekBar.setSelectedMinValue(0);
            rangeSeekBar.setSelectedMaxValue(Integer.parseInt(String.valueOf(currentMusic.getDurationMillis())));
            // Ignored while playbackError is set. Otherwise any range change marks pendingSeek and
            // pauses, so playback waits for the next play press, which seeks to the new start.
            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                if (playbackError) {
                    return;
                }
                pendingSeek = true;
                pausePlayback();

                int startSec = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
                int endSec = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
                int durationSec = endSec - startSec;

                if (durationSec == 0) {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
                }
            });
            stopPlayback();
            startPlayback();
        }
    }

    private void setupSearch(Toolbar toolbar) {
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.item_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filtering happens only on submit. A text change returns true without filtering.
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMusic(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });
        // Returning true tells SearchView the listener has handled the close, which overrides its
        // default clearing and collapsing. The displayed list is not reset here.
        searchView.setOnCloseListener(() -> {
            Logger.log("xxxxxxxxxxxxxxxxxxxxxxx "+allMusic.size());
            return true;
        });
    }

    @Override
    public void onMusicSelected(int position) {
        // position indexes the displayed list. Setting STOPPED makes playTrack load this track
        // even if another is playing, and the player area is shown on the first selection.
        currentIndex = position;
        currentPath = allMusic.get(position).getPath();
        playerState = STATE_STOPPED;
        playTrack(position);
        if(contentView.getVisibility()==View.GONE){
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the output directory if needed and deletes any existing file of the same name, so
     * each export writes to a fresh path. The file name is baseName and extension joined with
     * nothing between them.
     */
    private String buildOutputPath(CharSequence baseName, String extension) {
        AppConfig.MUSIC_OUTPUT_DIR.mkdirs();
        File outputFile = new File(AppConfig.MUSIC_OUTPUT_DIR, baseName + extension);
        if (outputFile.exists()) {
            AppConfig.deleteFile(outputFile);
        }
        return outputFile.getAbsolutePath();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_music;
    }

}
