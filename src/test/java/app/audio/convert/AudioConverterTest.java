/*
 * Runs the audio converter end to end under Robolectric on a real clip. setUp generates a 5-second
 * clip with ffmpeg, registers it with the media shadows, and makes it the only row of the fake
 * media store. Each test then opens a tool from Home by tapping that row and works its popups,
 * timeline handles and name dialog. Each save is captured as the service Intent the app starts.
 * convert hands those intents to a real ConvertService and waits for the stop broadcasts, and
 * ffprobe then measures the files. setUp's order matters: onDevice needs the launched activity's
 * content resolver.
 */
package app.audio.convert;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO;
import static android.provider.MediaStore.Video.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.util.Preferences;

import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.dallavan.videoeditorv2.view.DimensionUtil;
import com.lachkar.edit_video.maker.lachkar.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Home, pick a video, convert its range to audio through ConvertService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the generated clips
     * and the out folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MainActivity activity;
    /**
     * Absolute path of the generated clip, also stored in the DATA column of the media-store row.
     */
    private String video;
    /**
     * Ends with a slash, so expected outputs are built by plain concatenation, e.g. saveDir +
     * "song.mp3".
     */
    private String saveDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        video = tmp.getRoot() + "/clip.mp4";
        // Makes a 320x240, 10 fps test pattern with a sine tone; -shortest ends the file with the
        // shorter of the two 5-second inputs. waitFor blocks until ffmpeg exits, before any shadow
        // or row refers to the file.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=5:size=320x240:rate=10", "-f", "lavfi", "-i", "sine=duration=5",
                "-shortest", video).inheritIO().start().waitFor();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity has to exist before onDevice, which sets the cursor on this activity's
        // content resolver.
        activity = LaunchApp.startApp();
        // Robolectric's own MediaStore provider would answer instead of the rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        onDevice(video);
        saveDir = tmp.newFolder("out") + "/";
        // Sends every save to the temporary out folder, where length and probe read the results.
        Preferences.getInstance().put("local_save_file", saveDir);
    }

    @Test
    public void pickOpensTheToolWithItsArguments() {
        // open returns the arguments of whatever fragment tops view_container after the row tap.
        Bundle args = open(R.id.iv_mp3_convert);
        assertTrue(top() instanceof AudioConverterFragment);
        assertEquals(video, ((VideoModel) args.getParcelable("video_model")).getPath());
        assertTrue(args.getBoolean("extra_is_mp4_video"));
        // Each Back press is followed by idle so the fragment transaction completes before the
        // next press and the next Home click.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();

        // The expected values are the ones onDevice registered: 320 and 240 in the row, 5000 ms
        // and audio "yes" in the metadata shadow, and an .mp4 name.
        args = open(R.id.iv_video_editor);
        assertTrue(top() instanceof TrimVideoFragment);
        // The -1 default tells a missing "actrion" key apart from the expected 0.
        assertEquals(0, args.getInt("actrion", -1));
        assertEquals(video, ((VideoModel) args.getParcelable("video_model")).getPath());
        assertEquals("320x240", args.getString("video_resolution"));
        assertEquals(5000L, args.getLong("extra_duration"));
        assertFalse(args.getBoolean("extra_is_silent_video"));
        assertFalse(args.getBoolean("extra_is_3gp_video"));
    }

    @Test
    public void mp3At192kWritesTheRangeInTheSaveFolder() throws Exception {
        open(R.id.iv_mp3_convert);
        // The right handle moves to 60% of the 5000 ms track, so the range is 0 to 3000 ms and the
        // output is expected to last 3.0 s.
        dragRightHandleTo(0.6f);
        activity.findViewById(R.id.view_format).performClick();
        choose(R.id.item_mp3);
        activity.findViewById(R.id.view_bitrate).performClick();
        choose(R.id.item_192);
        Intent intent = save("song");
        // The extra is an ffmpeg argument array: a flag's value is the element after
        // indexOf(flag), and the output path is the last element.
        List<String> cmd = Arrays.asList(intent.getStringArrayExtra("extra_command_execute"));
        assertEquals("192k", cmd.get(cmd.indexOf("-b:a") + 1));
        assertEquals(saveDir + "song.mp3", cmd.get(cmd.size() - 1));

        convert(intent);
        // 0.2 s of slack around the 3 s range.
        assertEquals(3.0, length(saveDir + "song.mp3"), 0.2);
    }

    @Test
    public void aacCopyAndM4aWriteTheirFiles() throws Exception {
        open(R.id.iv_mp3_convert);
        // Nothing is chosen before this save, so it shows the screen's defaults: a stream copy to
        // .aac with no -b:a flag.
        Intent copy = save("fast");
        activity.findViewById(R.id.view_format).performClick();
        // Only the format changes, so the m4a command's 128k is the bitrate used when none has
        // been picked.
        choose(R.id.item_m4a);
        Intent m4a = save("small");
        List<String> copyCmd = Arrays.asList(copy.getStringArrayExtra("extra_command_execute"));
        List<String> m4aCmd = Arrays.asList(m4a.getStringArrayExtra("extra_command_execute"));
        assertEquals("copy", copyCmd.get(copyCmd.indexOf("-acodec") + 1));
        assertFalse(copyCmd.contains("-b:a"));
        assertEquals("0:a", m4aCmd.get(m4aCmd.indexOf("-map") + 1));
        assertEquals("128k", m4aCmd.get(m4aCmd.indexOf("-b:a") + 1));

        // Both intents run one after the other; the handles were never moved, so each file spans
        // the whole 5 s clip.
        convert(copy, m4a);
        assertEquals(5.0, length(saveDir + "fast.aac"), 0.2);
        assertEquals(5.0, length(saveDir + "small.m4a"), 0.2);
    }

    @Test
    public void badNamesAndShortSpansAreRefused() {
        open(R.id.iv_mp3_convert);
        // A blank name starts no service, so save returns null; the toast gives the reason.
        assertNull(save(" "));
        assertEquals(activity.getString(R.string.name_file_can_not_empty),
                ShadowToast.getTextOfLatestToast());
        // A name containing a slash is refused with its own message.
        assertNull(save("a/b"));
        assertEquals(activity.getString(R.string.name_file_can_not_contain_character),
                ShadowToast.getTextOfLatestToast());
        // Cancels the dialog that is still showing after the refused name.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        // Holds the latest dialog so the last assertion can show that the short range opened no
        // new one.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // 5% of 5000 ms is a 250 ms range, refused with time_fail as soon as Save is pressed.
        dragRightHandleTo(0.05f);
        getToolbar().getMenu().performIdentifierAction(R.id.item_save, 0);
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertSame(nameDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void m4aOfAnAviAfter320kIsAacAt128k() throws Exception {
        String avi = tmp.getRoot() + "/clip.avi";
        // Re-encodes the mp4 into an AVI, so the picked source is not an mp4.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", video, avi).inheritIO().start().waitFor();
        // setCursor replaces the earlier cursor, so the AVI is now the only row; its shadows also
        // report 5000 ms with audio.
        onDevice(avi);
        open(R.id.iv_mp3_convert);
        activity.findViewById(R.id.view_bitrate).performClick();
        // 320k is chosen before switching to m4a; the expected 128k shows that the earlier bitrate
        // choice does not reach the m4a command.
        choose(R.id.item_320);
        activity.findViewById(R.id.view_format).performClick();
        choose(R.id.item_m4a);
        Intent intent = save("voice");
        List<String> cmd = Arrays.asList(intent.getStringArrayExtra("extra_command_execute"));
        assertEquals("128k", cmd.get(cmd.indexOf("-b:a") + 1));

        convert(intent);
        // The csv output prints the stream's codec_name and codec_type, then the format_name;
        // probe joins the lines with spaces.
        assertEquals("aac,audio \"mov,mp4,m4a,3gp,3g2,mj2\"",
                probe(saveDir + "voice.m4a", "stream=codec_name,codec_type:format=format_name"));
    }

    /**
     * The only video that the device's media store lists, known to the media shadows.
     */
    private void onDevice(String path) {
        // The metadata shadow answers only for this exact path string.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        for (String source : new String[]{path, "file://" + path}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // One row with a 5000 ms duration, 320x240 size and a nominal 1000-byte size.
        RoboCursor rows = new RoboCursor();
        rows.setColumnNames(Arrays.asList(DISPLAY_NAME, DATA, DURATION, WIDTH, HEIGHT, SIZE));
        rows.setResults(new Object[][]{{new File(path).getName(), path, 5000L, 320L, 240L, 1000L}});
        // Any query on the external video URI now returns these rows, replacing an earlier cursor.
        shadowOf(activity.getContentResolver()).setCursor(EXTERNAL_CONTENT_URI, rows);
    }

    /**
     * Clicks the Home button, then the first row of the video list, idling after each so the
     * click's transaction commits.
     */
    private Bundle open(int homeButton) {
        activity.findViewById(homeButton).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_video);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return top().getArguments();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    private Toolbar getToolbar() {
        // requireView throws if the top fragment has no view yet.
        return top().requireView().findViewById(R.id.toolbar);
    }

    /**
     * The track starts 16 dp from the timeline's left edge and is 46 dp shorter than its width, so
     * the right handle rests at start + width. At density 1 with a 1000 px timeline: width 954,
     * and fraction 0.6 drops the handle at x = 16 + 572.4 = 588.4.
     */
    private void dragRightHandleTo(float fraction) {
        VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        int start = DimensionUtil.dpToPx(activity, 16);
        int width = timeline.getMeasuredWidth() - DimensionUtil.dpToPx(activity, 46);
        // Pressing at the track's right end grabs the right handle; the move and the release
        // happen at the target.
        touch(timeline, MotionEvent.ACTION_DOWN, start + width);
        touch(timeline, MotionEvent.ACTION_MOVE, start + fraction * width);
        touch(timeline, MotionEvent.ACTION_UP, start + fraction * width);
        idle();
    }

    private static void touch(VideoTimelineView view, int action, float x) {
        // The arguments are downTime, eventTime, action, x, y, metaState; y = 1 puts the touch
        // inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    /**
     * Clicks an item of the popup menu on screen.
     */
    private void choose(int itemId) {
        // The shown popup's content is a ListView whose adapter items are MenuItems.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // An id with no matching item clicks nothing, and nothing reports it.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /**
     * Saves under the name; returns the ConvertService intent, or null when none was started.
     */
    private Intent save(String name) {
        // Save opens the name dialog, which is then the latest dialog.
        getToolbar().getMenu().performIdentifierAction(R.id.item_save, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
        // Takes the oldest started-service intent not yet taken, or null when there is none.
        return shadowOf(app).getNextStartedService();
    }

    private void convert(Intent... intents) throws InterruptedException {
        for (int n = 0; n < intents.length; n++) {
            Robolectric.buildService(ConvertService.class, intents[n]).create().startCommand(0, 1);
            // Polls every 100 ms, at most 300 times (30 s), until the stop broadcasts number n +
            // 1, because stopped counts every stop seen so far, including earlier intents'.
            for (int i = 0; i < 300 && stopped() <= n; i++) {
                Thread.sleep(100);
                idle();
            }
        }
    }

    private long stopped() {
        // The action string is compared exactly as the service broadcasts it.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "acction_convert_stopped".equals(i.getAction())).count();
    }

    private static double length(String path) throws Exception {
        // With csv=p=0, ffprobe prints bare seconds such as "3.000000".
        return Double.parseDouble(probe(path, "format=duration"));
    }

    private static String probe(String path, String entries) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                entries, "-of", "csv=p=0", path).start();
        // Reads stdout only, trims it, and turns line breaks into spaces so several entries fit
        // one string.
        return new String(probe.getInputStream().readAllBytes()).trim().replace("\n", " ");
    }

    private static void idle() {
        // Runs all tasks queued on Robolectric's paused main looper; clicks and transactions only
        // take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
