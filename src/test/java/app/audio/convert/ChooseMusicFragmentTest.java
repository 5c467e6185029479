/*
 * Tests the music chooser on generated audio. start fills the fake media store with video and
 * music rows and launches the app; open also adds the chooser straight onto view_container. Tests
 * drive it with taps, search, the range bar and the done item. A pick is reported as a
 * "choose_music" broadcast carrying an ffmpeg command and an output path. The first test follows
 * that broadcast back to the trim editor and waits for FFmpegRunner to write the cut file.
 */
package app.audio.convert;

import static android.media.MediaMetadataRetriever.*;
import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.audio.config.AppConfig;
import app.audio.util.Preferences;
import app.ffmpeg.android.exec.FFmpegRunner;
import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.google.android.material.tabs.TabLayout;
import com.lachkar.edit_video.maker.lachkar.R;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.util.Arrays;

/** Choosing a track and a range on real audio files, and the screen's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ChooseMusicFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * The command is split on single spaces, so no argument may contain one; stdout is read before
     * waiting, and the exit code must be 0.
     */
    private static String run(String cmd) throws Exception {
        Process p = new ProcessBuilder(cmd.split(" ")).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    // A real ffmpeg-made file the media shadows know.
    private String media(String name, int s, String in) throws Exception {
        // The file is registered in seconds s but stored in ms: 6 becomes "6000" in the metadata
        // shadow and 6000 in the player info.
        String path = tmp.getRoot() + "/" + name;
        run("ffmpeg -v error -f lavfi -i " + in + " " + path);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "" + s * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        var info = new ShadowMediaPlayer.MediaInfo(s * 1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        // Registered as both a path and a file Uri, so the player shadow knows the file whichever
        // form it is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), info);
        return path;
    }

    private Object[] track(String title, int s) throws Exception {
        // A music row is title, path and duration in ms, and the file is named after the title,
        // e.g. Beta.mp3.
        return new Object[]{title, media(title + ".mp3", s, "sine=duration=" + s), s * 1000L};
    }

    private Object[][] video(int s) throws Exception {
        // The in string smuggles a second -f lavfi -i input and -shortest into the command, so the
        // clip gets both picture and sound.
        String path = media("clip.mp4", s, "testsrc=duration=" + s + ":size=320x240:rate=10 -f lavfi -i sine=duration=" + s + " -shortest");
        // SIZE is the real size of the generated file.
        return new Object[][]{{"clip", path, s * 1000L, 320L, 240L, new File(path).length()}};
    }

    private void rows(Uri uri, Object[][] rows, String... columns) {
        var c = new RoboCursor();
        c.setColumnNames(Arrays.asList(columns));
        c.setResults(rows);
        shadowOf(app.getContentResolver()).setCursor(uri, c);
    }

    // Starts the app over these MediaStore rows.
    private void start(Object[][] videos, Object[]... music) {
        // Preferences must be initialised before the save folder is put.
        Preferences.init(app);
        Preferences.getInstance().put("local_save_file", tmp.getRoot() + "/");
        // Else Robolectric's FakeMediaProvider answers.
        ShadowContentResolver.registerProviderInternal("media", null);
        rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos, DISPLAY_NAME, DATA, DURATION, WIDTH, HEIGHT, SIZE);
        rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music, TITLE, DATA, DURATION);
        // AsyncTasks run inline on the calling thread, so the lists are filled before startApp
        // returns or idle ends.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = LaunchApp.startApp();
    }

    // Adds the screen directly, as the music tab does.
    private void open(Object[]... music) {
        start(new Object[0][], music);
        // Back-stacked, so leaving the chooser pops back to the screen underneath.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.view_container, new ChooseMusicFragment()).addToBackStack(null).commit();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    private <T extends View> T find(int id) {
        return top().requireView().findViewById(id);
    }

    private void tap(View v) {
        v.performClick();
        idle();
    }

    private RecyclerView list() {
        return find(R.id.rvMusicList);
    }

    private Menu menu() {
        return ((ChooseMusicFragment) top()).getToolbar().getMenu();
    }

    private void done() {
        menu().performIdentifierAction(R.id.item_done, 0);
        idle();
    }

    private Intent chosen() {
        // Returns the first broadcast with the action, or null when none was sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "choose_music".equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void secondTrackCutToThreeSecondsByFfmpeg() throws Exception {
        start(video(5), track("Alpha", 6), track("Beta", 8));
        // From here on, the player shadow's provider reports 3000 ms for the data sources it is
        // asked about.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the clip
        tap(activity.findViewById(R.id.iv_video_editor));
        tap(((RecyclerView) activity.findViewById(R.id.rv_video)).findViewHolderForAdapterPosition(0).itemView);
        ((TabLayout) find(R.id.tabLayout)).getTabAt(2).select();
        idle();
        tap(find(R.id.view_choose_music));
        assertTrue(top() instanceof ChooseMusicFragment);
        // The second row is Beta, the 8-second track.
        tap(list().getChildAt(1));
        RangeSeekBar<Integer> bar = find(R.id.rangeSeekbar);
        // Selecting 2000 to 5000 ms yields "-ss 2 -t 3": start at 2 s, length 5 − 2 = 3 s.
        bar.setSelectedMinValue(2000);
        bar.setSelectedMaxValue(5000);
        done();

        assertTrue(top() instanceof TrimVideoFragment);
        Intent intent = chosen();
        String cmd = String.join(" ", intent.getStringArrayExtra("command"));
        assertTrue(cmd, cmd.contains("Beta.mp3 -ss 2 -t 3"));
        File out = new File(intent.getStringExtra("path_music"));
        assertEquals(AppConfig.MUSIC_OUTPUT_DIR, out.getParentFile());
        // The editor's receiver runs it.
        var runner = FFmpegRunner.getInstance(app);
        // Waits up to 60 s, idling every 50 ms so the receiver and runner callbacks can run, until
        // the file exists and no command is running.
        for (long end = System.currentTimeMillis() + 60000; (!out.exists() || runner.isCommandRunning())
                && System.currentTimeMillis() < end; idle()) {
            Thread.sleep(50);
        }
        assertFalse(runner.isCommandRunning());
        // Once the cut is done, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3.0, Double.parseDouble(run("ffprobe -v error -show_entries format=duration -of csv=p=0 " + out)), 0.2);
    }

    @Test
    public void refusalsAndSearch() throws Exception {
        open(track("Alpha", 6), track("Beta", 8));
        // Done with no track chosen only toasts.
        done();
        assertEquals(activity.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());

        ((SearchView) menu().findItem(R.id.item_search).getActionView()).setQuery("bet", true);
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        // Each list row is itself a TextView holding the title.
        assertEquals("Beta", ((TextView) list().getChildAt(0)).getText().toString());

        tap(list().getChildAt(0));
        View bar = find(R.id.rangeSeekbar);
        // Pressing at the bar's right end grabs the max thumb, and releasing at x = 0 drags it
        // left onto the min, so the range is about zero.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 5, 0));
        // The count proves done shows exactly one new toast, time_fail, and sends no broadcast.
        int toasts = ShadowToast.shownToastCount();
        done();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertNull(chosen());
    }

    @Test
    public void emptyLibraryDoneGoesBack() {
        open();
        // An empty music library shows the no-audio text, and done then just leaves the screen.
        assertEquals(View.VISIBLE, find(R.id.tv_no_audio).getVisibility());
        done();
        assertFalse(top() instanceof ChooseMusicFragment);
        assertNull(chosen());
    }
}
