/*
 * Drives the trim editor on real generated clips. openEditor sets the save folder, the fake media
 * store and the shadows, then goes Home, the editor, the first row, and keeps the editor's view
 * and timeline. Handle drags are made of touches on the timeline, and names go through the latest
 * dialog. Each save is captured as a started ConvertService intent. runServices replays these one
 * at a time on a real service and waits for FFmpegRunner to finish. Outputs are read back with
 * ffprobe from the folder in saved, which a test repoints when it clears the app's preferences.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.util.Preferences;
import app.ffmpeg.android.exec.FFmpegRunner;

import com.dallavan.videoeditorv2.LaunchApp;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.dallavan.videoeditorv2.view.DimensionUtil;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video editor as a user reaches it: Home, video editor, a picked video. Saves run through
 * ConvertService with Debian's ffmpeg on real files.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root view of the editor fragment, set by openEditor; click looks views up in it.
     */
    private View screen;
    private VideoTimelineView timeline;
    // Where the editor saves: the folder saved in Settings, or the default that Settings shows.
    private File saved;

    /**
     * -y overwrites an existing file and -v error keeps output quiet; the output path is appended
     * last, and ffmpeg must exit 0.
     */
    private String ffmpeg(String name, String... args) throws Exception {
        String path = tmp.getRoot() + "/" + name;
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        command.add(path);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return path;
    }

    // A real video with sound, known to the media shadows (length, audio, player).
    private String video(String name, int seconds) throws Exception {
        String path = ffmpeg(name, "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest");
        // known registers the length with the metadata shadow and the player; video adds the
        // has-audio flag.
        known(path, seconds * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        return path;
    }

    private void known(String path, int ms) {
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "" + ms);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        // Registered as both a path and a file Uri, so either data source opens with this length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), info);
    }

    // MainActivity, Home's video editor button, then a tap on the video's row.
    private void openEditor(String path, int ms) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.init(app);
        // Outputs go to the test's root folder unless a test repoints saved.
        saved = tmp.getRoot();
        Preferences.getInstance().put("local_save_file", saved + "/");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(DISPLAY_NAME, DATA, DURATION, WIDTH, HEIGHT, SIZE));
        cursor.setResults(new Object[][]{{"clip", path, (long) ms, 320L, 240L, new File(path).length()}});
        // Robolectric's own media provider would answer instead of the rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app.getContentResolver()).setCursor(EXTERNAL_CONTENT_URI, cursor);
        MainActivity activity = LaunchApp.startApp();
        idle();
        activity.findViewById(R.id.iv_video_editor).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_video);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The editor's root view, used for every later lookup.
        screen = activity.getSupportFragmentManager().findFragmentById(R.id.view_container).requireView();
        timeline = screen.findViewById(R.id.video_timeline);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void tab(int position) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(position).select();
        idle();
    }

    // Drags a timeline handle from one fraction of the track to another, as a finger would.
    private void drag(float from, float to) {
        // Same geometry as the picker: the track starts 16 dp in and is 46 dp shorter than the
        // timeline. For a 5000 ms clip, drag(1f, 0.6f) moves the right handle from the end to 3000
        // ms.
        int track = timeline.getWidth() - DimensionUtil.dpToPx(app, 46);
        float left = DimensionUtil.dpToPx(app, 16);
        touch(MotionEvent.ACTION_DOWN, left + track * from);
        touch(MotionEvent.ACTION_MOVE, left + track * to);
        touch(MotionEvent.ACTION_UP, left + track * to);
        idle();
    }

    private void touch(int action, float x) {
        // The vertical middle keeps the touch inside the timeline.
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, timeline.getHeight() / 2f, 0));
    }

    // Types a name into the open name or save dialog and presses OK.
    private void name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
    }

    // Sends a trim of the song, as ChooseMusicFragment does, and runs it.
    private void chooseMusic(String song, String clip) throws Exception {
        // Takes the first 7 s of the song's audio as a stream copy; the music-tab test checks the
        // result is 7 s.
        String[] command = {"-i", song, "-ss", "0", "-t", "7", "-map", "0:a", "-c", "copy", clip};
        // setPackage limits the broadcast to this app, where the editor's receiver picks it up.
        app.sendBroadcast(new Intent("choose_music").setPackage(app.getPackageName())
                .putExtra("command", command).putExtra("path_music", clip));
        idle();
        // The receiver starts ffmpeg on the command, so this waits for it to finish before the
        // test continues.
        waitForFfmpeg();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Runs each ConvertService start so far until ffmpeg ends; returns their commands.
    private List<String> runServices() throws Exception {
        List<String> commands = new ArrayList<>();
        Intent intent;
        // Drains every started service, but only "action_convert" intents are run; each waits for
        // ffmpeg before the next starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("action_convert".equals(intent.getAction())) {
                commands.add(String.join(" ", intent.getStringArrayExtra("extra_command_execute")));
                Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
                waitForFfmpeg();
            }
        }
        return commands;
    }

    private void waitForFfmpeg() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The loop sleeps at least once so ffmpeg can start before isCommandRunning is read; the
        // last sleep and idle let callbacks posted after it ends run.
        do {
            Thread.sleep(50);
            idle();
        } while (FFmpegRunner.getInstance(app).isCommandRunning() && System.currentTimeMillis() < end);
        Thread.sleep(50);
        idle();
    }

    private String probe(String file, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                new File(saved, file).getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim().replace("\n", " ");
        p.waitFor();
        return out;
    }

    private float seconds(String file) throws Exception {
        return Float.parseFloat(probe(file, "format=duration"));
    }

    @Test
    public void timelineReadsLengthAndReportsHandleDragsInMs() throws Exception {
        openEditor(video("clip.mp4", 5), 5000);
        // The timeline takes its 5000 ms length from the metadata shadow.
        assertEquals(5000, timeline.getVideoLength());
        List<long[]> reports = new ArrayList<>();
        // Each report records which handle moved (1 for left) with the start and end in ms.
        timeline.setOnProgressChangeListener((left, start, end) -> reports.add(new long[]{left ? 1 : 0, start, end}));
        // The left handle to 0.2 gives start 1000 ms with end 5000; then the right handle to 0.6
        // gives end 3000 with start still 1000.
        drag(0f, 0.2f);
        drag(1f, 0.6f);
        assertEquals(1, reports.get(0)[0]);
        assertEquals(1000, reports.get(0)[1], 50);
        assertEquals(5000, reports.get(0)[2]);
        assertEquals(0, reports.get(1)[0]);
        assertEquals(1000, reports.get(1)[1], 50);
        assertEquals(3000, reports.get(1)[2], 50);
    }

    @Test
    public void trimSavesFastCopyAndSlowScaledVideo() throws Exception {
        openEditor(video("clip.mp4", 5), 5000);
        // Clearing the "video_editor" preferences drops the folder set in openEditor, so outputs
        // are expected in the default VideoEditor folder.
        app.getSharedPreferences("video_editor", 0).edit().clear().commit();
        saved = new File(Environment.getExternalStorageDirectory(), "VideoEditor");
        // The right handle at 0.4 of 5000 ms ends the range at 2000 ms, hence "-t 2" in both
        // commands.
        drag(1f, 0.4f);
        click(R.id.tv_trim);
        name("fast");
        // The second trim opens the dialog again; the slow option offers sizes, and item 1 is
        // 192x144, 0.6 of 320x240.
        click(R.id.tv_trim);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.view_slow_convert).performClick();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        assertEquals("192x144", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        idle();
        name("slow");
        List<String> commands = runServices();
        // The fast save copies streams, while the slow one re-encodes through the scale filter.
        assertTrue(commands.get(0), commands.get(0).contains("-t 2 -async -1 -c copy"));
        assertTrue(commands.get(1), commands.get(1).contains("-t 2 -async -1 -vf scale=192:144"));
        // A stream copy cuts at whole packets, so it runs a little over.
        assertEquals(2, seconds("fast.mp4"), 0.5);
        assertEquals(2, seconds("slow.mp4"), 0.3);
        // Only the first stream's line is kept.
        assertEquals("192,144", probe("slow.mp4", "stream=width,height").split(" ")[0]);
    }

    @Test
    public void trimRefusesShortRangeAndEmptyBadOrTakenNames() throws Exception {
        openEditor(video("clip.mp4", 5), 5000);
        // An existing taken.mp4 in the save folder makes that name be refused as taken.
        assertTrue(new File(tmp.getRoot(), "taken.mp4").createNewFile());
        click(R.id.tv_trim);
        // Each refused name shows its own toast, and no service is started.
        name("");
        assertEquals(app.getString(R.string.name_file_can_not_empty), toast());
        name("a/b");
        assertEquals(app.getString(R.string.name_file_can_not_contain_character), toast());
        name("taken");
        assertEquals(app.getString(R.string.name_file_exist), toast());
        // Dragging the left handle to the right end collapses the range; the drag itself toasts
        // time_video_failed, and trimming is then refused with time_fail.
        drag(0f, 1f);
        assertEquals(app.getString(R.string.time_video_failed), toast());
        click(R.id.tv_trim);
        assertEquals(app.getString(R.string.time_fail), toast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gifTabRefusesOver20sAndWritesGif() throws Exception {
        // A 25 s clip exceeds the GIF tab's 20 s limit, so the first trim only toasts.
        openEditor(video("long.mp4", 25), 25000);
        tab(1);
        click(R.id.tv_trim);
        assertEquals(app.getString(R.string.not_convert_to_gif), toast());
        // The right handle at 0.2 of 25000 ms gives 5000 ms, hence "-t 5".
        drag(1f, 0.2f);
        click(R.id.tv_trim);
        name("anim");
        List<String> commands = runServices();
        assertEquals(1, commands.size());
        // The GIF command scales to 480 px wide, keeping the aspect, at 10 fps.
        assertTrue(commands.get(0), commands.get(0).contains("-t 5 -y -i " + tmp.getRoot() + "/long.mp4 -vf scale=480:-1 -r 10"));
        assertEquals("gif,480", probe("anim.gif", "stream=codec_name,width"));
    }

    @Test
    public void musicTabNeedsMusicThenMixesItAtTheSetVolumes() throws Exception {
        openEditor(video("clip.mp4", 5), 5000);
        tab(2);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Saving on the music tab before any music is chosen only toasts.
        toolbar.getMenu().performIdentifierAction(R.id.item_save, 0);
        assertEquals(app.getString(R.string.you_not_add_music), toast());

        // An 8 s, 880 Hz AAC song that each trim command cuts to 7 s.
        String song = ffmpeg("song.m4a", "-f", "lavfi", "-i", "sine=frequency=880:duration=8", "-c:a", "aac");
        // A first pick that the player cannot open; a device's player throws when stopped then.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        // unreadable.m4a is never passed to known, so the player shadow has no info for it.
        chooseMusic(song, tmp.getRoot() + "/unreadable.m4a");
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        // Music longer than the video.
        String clip = tmp.getRoot() + "/song1.m4a";
        // Registered as 7000 ms before the cut, longer than the 5 s video.
        known(clip, 7000);
        chooseMusic(song, clip);
        assertEquals(7, seconds("song1.m4a"), 0.2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A tap on the playback bar seeks the video to the chosen point, as the music.
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // A press and a release at the bar's middle, about half of 5000 ms.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        }
        idle();
        // The bar's progress must match the video player's position after the tap.
        assertTrue(bar.getProgress() > 1000);
        assertEquals(bar.getProgress(), ((BetterVideoPlayer) screen.findViewById(R.id.bvp)).getCurrentPosition());

        ((SeekBar) screen.findViewById(R.id.seekbar_volume)).setProgress(50);
        ((SeekBar) screen.findViewById(R.id.seekbar_music)).setProgress(80);
        assertEquals("50%", ((TextView) screen.findViewById(R.id.tv_video_pecent)).getText().toString());
        toolbar.getMenu().performIdentifierAction(R.id.item_save, 0);
        name("mixed");
        List<String> commands = runServices();
        assertTrue(commands.get(0), commands.get(0).contains(
                "[0:a]volume=0.5[a0];[1:a]volume=0.8[a1];[a0][a1]amix=inputs=2:duration=first[a] -map 0:v -map [a] -c:v copy -c:a aac"));
        assertEquals("video audio", probe("mixed.mp4", "stream=codec_type"));
        assertEquals(5, seconds("mixed.mp4"), 0.3);
    }
}
