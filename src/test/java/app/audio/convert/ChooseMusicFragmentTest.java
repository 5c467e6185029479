package app.audio.convert;

import static android.Manifest.permission.*;
import static android.provider.MediaStore.Audio.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.config.AppConfig;
import app.ffmpeg.android.exec.FFmpegListener;
import app.ffmpeg.android.exec.FFmpegRunner;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.lachkar.edit_video.maker.lachkar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * J9: choosing a track and a range on real audio files, and the screen's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseMusicFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ChooseMusicFragment fragment;

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    private Object[] track(String title, int seconds) throws Exception {
        String path = new File(tmp.getRoot(), title + ".mp3").getPath();
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=" + seconds, path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return new Object[]{title, path, seconds * 1000L};
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** MediaStore holds the rows; the screen opens as the add-music tab adds it. */
    private void open(Object[]... rows) {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(TITLE, DATA, DURATION));
        cursor.setResults(rows);
        // Robolectric's FakeMediaProvider would answer instead of the cursor.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app.getContentResolver()).setCursor(EXTERNAL_CONTENT_URI, cursor);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(MainActivity.class);
        fragment = new ChooseMusicFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.view_container, fragment).addToBackStack(null).commit();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvMusicList);
    }

    private void tapRow(int i) {
        list().getChildAt(i).performClick();
        idle();
    }

    private void done() {
        fragment.getToolbar().getMenu().performIdentifierAction(R.id.item_done, 0);
        idle();
    }

    private Intent chosen() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("choose_music".equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void secondTrackCutToThreeSecondsByFfmpeg() throws Exception {
        open(track("Alpha", 6), track("Beta", 8));
        tapRow(1);
        RangeSeekBar<Integer> bar = activity.findViewById(R.id.rangeSeekbar);
        bar.setSelectedMinValue(2000);
        bar.setSelectedMaxValue(5000);
        done();

        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof ChooseMusicFragment);
        Intent intent = chosen();
        String[] command = intent.getStringArrayExtra("command");
        String out = intent.getStringExtra("path_music"), cmd = String.join(" ", command);
        assertTrue(cmd, cmd.contains("Beta.mp3 -ss 2 -t 3"));
        assertEquals(AppConfig.MUSIC_OUTPUT_DIR.getAbsolutePath(), new File(out).getParent());
        boolean[] ok = {false};
        FFmpegRunner runner = FFmpegRunner.getInstance(app);
        runner.execute(command, new FFmpegListener() {
            public void onStart() { }
            public void onProgress(String line) { }
            public void onSuccess(String message) { ok[0] = true; }
            public void onFailure(String message) { }
            public void onFinish() { }
        });
        while (runner.isCommandRunning()) {
            Thread.sleep(20);
        }
        idle();
        assertTrue(ok[0]);
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out));
        assertEquals(3.0, seconds, 0.2);
    }

    @Test
    public void refusalsAndSearch() throws Exception {
        open(track("Alpha", 6), track("Beta", 8));
        done();
        assertEquals(activity.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());

        SearchView search = (SearchView) fragment.getToolbar().getMenu().findItem(R.id.item_search).getActionView();
        search.setQuery("bet", true);
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Beta", ((TextView) list().getChildAt(0)).getText().toString());

        tapRow(0);
        View bar = activity.findViewById(R.id.rangeSeekbar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 5, 0));
        int toasts = ShadowToast.shownToastCount();
        done();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertNull(chosen());
    }

    @Test
    public void emptyLibraryDoneGoesBack() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_audio).getVisibility());
        done();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof ChooseMusicFragment);
        assertNull(chosen());
    }
}
