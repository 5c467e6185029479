/*
 * Tests Home's merger with three media-store videos, the middle one differing in length, size,
 * frame rate and sound. openMerger builds the files with ffmpeg when asked and records durations
 * and audio flags in the metadata shadow. It then sets the cursor, launches the app and opens the
 * merger. Tapping a row in the list of all videos moves that video to the chosen list, and the
 * toolbar moves on to the merge screen or the search screen. The merge test runs the captured
 * ConvertService intent and polls for its stop broadcast before probing the output.
 */
package app.audio.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.adapter.VideoListAdapter;

import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.service.ConvertService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Home's merger button, choosing videos and merging them through ConvertService and ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * stderr is merged into stdout, so a failing command's output becomes the assertion message.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    // Three videos (2 s, 3 s, 2 s; the second smaller, silent and of another frame rate) in the media store, then Home -> merger.
    private void openMerger(boolean makeFiles) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Media.DISPLAY_NAME, Media.DATA, Media.WIDTH, Media.HEIGHT));
        Object[][] rows = new Object[3][];
        for (int i = 0; i < 3; i++) {
            String path = new File(tmp.getRoot(), "v" + i + ".mp4").getPath();
            // Only index 1 is 3 s, 160x120 (160 * 3 / 4), 25 fps and silent through -an; the
            // others are 2 s, 320x240 and 12 fps with a sine track.
            int seconds = i == 1 ? 3 : 2;
            long width = i == 1 ? 160 : 320;
            if (makeFiles) {
                run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + width + "x" + width * 3 / 4
                        + ":rate=" + (i == 1 ? 25 : 12), "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", i == 1 ? "-an" : "-sn", path);
            }
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
            // Audio is recorded only for v0 and v2, matching the -an on v1.
            if (i != 1) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
            // These rows have no DURATION column; lengths come only from the metadata shadow.
            rows[i] = new Object[]{"v" + i + ".mp4", path, width, width * 3 / 4};
        }
        cursor.setResults(rows);
        // Robolectric's own MediaStore provider would answer instead of the cursor.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app.getContentResolver()).setCursor(Media.EXTERNAL_CONTENT_URI, cursor);
        activity = LaunchApp.startApp();
        activity.findViewById(R.id.iv_merger).performClick();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BaseFragment top() {
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    private void menu(int id) {
        top().getToolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // 0: all videos, 1: the chosen ones.
    private RecyclerView list(int side) {
        // The first child of viewDetailsSelectFolder holds the two RecyclerViews side by side.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.viewDetailsSelectFolder)).getChildAt(0);
        return (RecyclerView) row.getChildAt(side);
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void mergesTwoChosenVideosIntoOne() throws Exception {
        openMerger(true);
        // After the first tap v0 leaves the list, so the second tap on row 0 picks v1: 2 s + 3 s.
        tap(list(0), 0);
        tap(list(0), 0);
        menu(R.id.action_select_file);
        assertTrue(top() instanceof MergeVideoFragment);
        menu(R.id.item_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("joined");
        dialog.findViewById(R.id.tv_ok).performClick();

        Intent intent = shadowOf(app).getNextStartedService();
        // The expected 5 is the 2 s + 3 s of the two chosen videos.
        assertEquals(3, intent.getIntExtra("extra_type_convert", -1));
        assertEquals(5, intent.getIntExtra("extra_duration_destination_file", -1));
        Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
        // Polls every 20 ms for up to 60 s, idling so the service's broadcasts are delivered.
        long end = System.currentTimeMillis() + 60000;
        Intent stopped = null;
        while (stopped == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ("acction_convert_stopped".equals(broadcast.getAction())) {
                    stopped = broadcast;
                }
            }
        }
        assertTrue(stopped.getBooleanExtra("extra_is_success_create_file", false));
        // No save folder is set in this test, and the output is expected under VideoEditor in
        // external storage.
        File out = new File(Environment.getExternalStorageDirectory(), "VideoEditor/joined.mp4");
        assertEquals(out.getPath(), intent.getStringExtra("extra_new_video_path"));
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", out.getPath()).trim());
        // Half a second of slack, since the merged parts differ in frame rate and size.
        assertEquals(5.0, seconds, 0.5);
    }

    @Test
    public void refusesOneVideoAndAddsTheRestFromSearch() throws Exception {
        openMerger(false);
        // A single chosen video is refused with a toast, and the screen stays on selection.
        tap(list(0), 0);
        menu(R.id.action_select_file);
        assertEquals(app.getString(R.string.you_need_to_have), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof SelectVideoFragment);

        // The second tap picks v1; search then opens a screen offering only v2, the one video not
        // yet chosen.
        tap(list(0), 0);
        menu(R.id.item_search);
        assertTrue(top() instanceof AddVideoFragment);
        RecyclerView offered = top().findView(R.id.rv_add_video);
        assertEquals(1, offered.getAdapter().getItemCount());
        tap(offered, 0);
        idle();

        assertTrue(top() instanceof SelectVideoFragment);
        assertEquals(0, list(0).getAdapter().getItemCount());
        assertEquals(3, list(1).getAdapter().getItemCount());
        // Picking from search appends v2 after v0 and v1, leaving the list of all videos empty.
        assertTrue(((VideoListAdapter) list(1).getAdapter()).getItems().get(2).getPath().endsWith("v2.mp4"));
    }
}
