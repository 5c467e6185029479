package app.ffmpeg.android.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Debian's ffmpeg through the runner on real files.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegRunnerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    // Runs one command and idles the main looper until onFinish.
    private void run(String... args) throws Exception {
        events.clear();
        FFmpegRunner runner = FFmpegRunner.getInstance(RuntimeEnvironment.getApplication());
        runner.execute(args, new FFmpegListener() {
            public void onStart() {
                events.add("start");
            }

            public void onProgress(String line) {
                events.add("line");
            }

            public void onSuccess(String message) {
                events.add("success");
            }

            public void onFailure(String message) {
                events.add("failure " + message);
            }

            public void onFinish() {
                events.add("finish");
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (!events.contains("finish") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(runner.isCommandRunning());
    }

    @Test
    public void convertsARealFileAndReportsSuccess() throws Exception {
        File wav = new File(tmp.getRoot(), "sine.wav");
        File m4a = new File(tmp.getRoot(), "sine.m4a");
        run("-f", "lavfi", "-i", "sine=duration=2", wav.getPath());
        assertTrue(wav.length() > 0);
        run("-y", "-i", wav.getPath(), "-c:a", "aac", m4a.getPath());

        assertTrue(m4a.length() > 0);
        assertEquals("start", events.get(0));
        assertTrue(events.contains("line"));
        assertEquals("success", events.get(events.size() - 2));
        assertEquals("finish", events.get(events.size() - 1));
    }

    @Test
    public void reportsFailureForAMissingInput() throws Exception {
        File out = new File(tmp.getRoot(), "out.wav");
        run("-i", new File(tmp.getRoot(), "missing.wav").getPath(), out.getPath());

        assertFalse(out.exists());
        String failure = events.get(events.size() - 2);
        assertTrue(failure, failure.startsWith("failure") && failure.contains("No such file"));
        assertEquals("finish", events.get(events.size() - 1));
    }
}
