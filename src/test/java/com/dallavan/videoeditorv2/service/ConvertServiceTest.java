/*
 * Runs ConvertService with real ffmpeg commands, which FFmpegRunner starts on a background thread,
 * against a 5 s video made in a temporary folder before each test. Each test starts the service
 * with the intent a converter sends, then polls the main looper until ffmpeg's posted reports and
 * the service's stop broadcast arrive. Results are read from the stop broadcasts, the output file,
 * the database's type 1 rows, the progress dialog and the fragment MainActivity shows.
 */
package com.dallavan.videoeditorv2.service;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.convert.ConvertedListFragment;
import app.audio.convert.HomeFragment;
import app.audio.database.VideoDatabase;
import app.ffmpeg.android.exec.FFmpegRunner;
import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.lachkar.edit_video.maker.lachkar.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * ConvertService runs real ffmpeg commands on a real 5 s video, as the converters start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private String source;

    @Before
    public void makeVideo() throws Exception {
        source = tmp.getRoot() + "/in.mp4";
        // Makes the source with the host ffmpeg: 5 s of a 320x240, 10 fps test pattern with a sine
        // tone; waitFor keeps the test from starting before the file is complete.
        new ProcessBuilder(("ffmpeg -v error -f lavfi -i testsrc=duration=5:size=320x240:rate=10 -f lavfi"
                + " -i sine=duration=5 -shortest " + source).split(" ")).inheritIO().start().waitFor();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    // Starts the service with the intent AudioConverterFragment sends (type 4).
    private ServiceController<ConvertService> convert(String args, String out, int type, int seconds) {
        // The command is args plus out split on single spaces, so no argument may contain a space;
        // extra_duration is 4000 ms, shorter than the 5 s source, and the last extra is the
        // destination length in seconds.
        Intent intent = new Intent(app, ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", (args + " " + out).split(" "))
                .putExtra("extra_video_path", source)
                .putExtra("extra_video_title", "song")
                .putExtra("extra_new_video_path", out)
                .putExtra("extra_duration", 4000L)
                .putExtra("extra_type_convert", type)
                .putExtra("extra_duration_destination_file", seconds);
        return Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls for up to 30 s, idling the main looper each round so the reports posted by the ffmpeg
     * thread and the service's broadcasts run; the sleep gives that thread time between rounds.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Broadcasts stay recorded for the whole test, so this list grows by one per finished
     * conversion, in order.
     */
    private List<Intent> stops() {
        List<Intent> stops = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("acction_convert_stopped".equals(intent.getAction())) {
                stops.add(intent);
            }
        }
        return stops;
    }

    private boolean recorded(String path) {
        // Looks only at type 1 rows, the type My Studio lists on tab 1.
        for (VideoModel video : VideoDatabase.getInstance(app).getVideos(1)) {
            if (video.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void convertsToMp3AndOpensMyStudioAtAudio() throws Exception {
        MainActivity activity = LaunchApp.startApp();
        String out = tmp.getRoot() + "/song.mp3";
        convert("-i " + source + " -ss 0 -t 2 -c:v libx264-params -b:v 2600k -minrate 1M -maxrate 1M"
                + " -bufsize 2600k -ar 44100 -b:a 128k -metadata title=song -metadata artist=<unknown>"
                + " -metadata album=<unknown>", out, 4, 2);
        idleUntil(() -> !stops().isEmpty());

        // The first stop must report success and the mp3 must be non-empty; the progress dialog,
        // now dismissed, must show its last percent both on the bar and as text.
        assertTrue(stops().get(0).getBooleanExtra("extra_is_success_create_file", false));
        assertTrue(new File(out).length() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProgressBar bar = dialog.findViewById(R.id.progressBar2);
        assertTrue(bar.getProgress() > 0);
        assertEquals(bar.getProgress() + "%", ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString());
        assertFalse(dialog.isShowing());
        assertTrue(recorded(out));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertTrue(shown instanceof ConvertedListFragment);
        // open_fragment 1 opens My Studio on the tab of type 1 rows.
        assertEquals(1, shown.getArguments().getInt("open_fragment"));
    }

    @Test
    public void percentIsTimeOverDestinationLength() throws Exception {
        List<Integer> percents = new ArrayList<>();
        // No activity is started here, so a capturing handler replaces progressHandler and records
        // each percent the service sends as msg.obj.
        MainActivity.progressHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                percents.add((Integer) msg.obj);
            }
        };
        // ffmpeg's last line says time=00:00:01.01: half of 2 s; add music counts the 4 s source.
        convert("-i " + source + " -t 1 -b:a 128k", tmp.getRoot() + "/a.mp3", 4, 2);
        idleUntil(() -> stops().size() == 1);
        // 1.01 s out of 2 s is 50; the last value and the maximum being equal shows progress never
        // went past it.
        assertEquals(50, (int) percents.get(percents.size() - 1));
        assertEquals(50, (int) Collections.max(percents));

        percents.clear();
        // Same 1 s output with type 2: 1.01 s of the 4000 ms extra_duration gives 25; stops
        // reaches 2 because the first run's broadcast is still counted.
        convert("-i " + source + " -t 1 -b:a 128k", tmp.getRoot() + "/b.mp3", 2, 2);
        idleUntil(() -> stops().size() == 2);
        assertEquals(25, (int) Collections.max(percents));
    }

    @Test
    public void cancelKillsFfmpegAndLeavesNothing() throws Exception {
        MainActivity activity = LaunchApp.startApp();
        String out = tmp.getRoot() + "/long.mp3";
        // -re makes ffmpeg read at real-time speed, so the 5 s source keeps the command running
        // long enough to cancel partway.
        ServiceController<ConvertService> service = convert("-re -i " + source + " -b:a 128k", out, 4, 5);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2)).getProgress() > 0);
        // The partial output exists before Cancel, so the later check that it is gone shows the
        // service deleted it.
        assertTrue(new File(out).exists());

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // The stop intent Cancel starts is only recorded, not delivered; passing it to the same
        // controller with startId 2 runs it on the service already running.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        FFmpegRunner runner = FFmpegRunner.getInstance(app);
        idleUntil(() -> !runner.isCommandRunning());
        // isCommandRunning turns false before the failure report is posted, so one more idle is
        // needed for onFailure and the listeners after it to run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, stops().size());
        assertFalse(stops().get(0).getBooleanExtra("extra_is_success_create_file", true));
        assertFalse(new File(out).exists());
        assertFalse(recorded(out));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.view_container)
                instanceof HomeFragment);
    }
}
