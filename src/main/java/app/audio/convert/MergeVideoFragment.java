/*
 * initViews takes the chosen videos and their total duration from the arguments and lists them in
 * order. The save menu opens a FileNameDialog. When a name is accepted, onNameEntered resolves the
 * folder, refuses a name already taken, and starts ConvertService with the ffmpeg arguments from
 * buildCommand. videos and totalDuration are set only in initViews, so they are read after the
 * view exists; saveDialog is set on each menu tap and closed in onDialogCancelled.
 */
package app.audio.convert;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.adapter.VideoListAdapter;
import app.audio.dialog.FileNameDialog;
import app.audio.listener.FileNameDialogListener;
import app.audio.util.FileUtils;
import app.audio.util.Preferences;
import app.audio.util.toast.ToastUtils;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.lachkar.edit_video.maker.lachkar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the videos chosen in SelectVideoFragment in their order and saves them as one MP4: the
 * name dialog gives the file name and ConvertService runs ffmpeg's concat filter over them.
 */
public class MergeVideoFragment extends BaseFragment implements FileNameDialogListener {
    private ArrayList<VideoModel> videos;
    /**
     * Sum of the videos' durations in ms.
     */
    private long totalDuration;
    private FileNameDialog saveDialog;

    public static MergeVideoFragment newInstance(Bundle args) {
        MergeVideoFragment fragment = new MergeVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_merge_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getParentFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.merge_title));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().setOnMenuItemClickListener(item -> {
            // Each tap makes a new dialog; the suggested name carries the current time in ms, so
            // it differs from earlier suggestions.
            saveDialog = new FileNameDialog(getContext(), this, "Merge_" + System.currentTimeMillis(), getString(R.string.save));
            saveDialog.show();
            return true;
        });
    }

    @Override
    public void initViews() {
        // The list must hold at least one video: onNameEntered and buildCommand both read
        // videos.get(0).
        videos = getArguments().getParcelableArrayList("list_video");
        totalDuration = getArguments().getLong("duration_video_merger");
        // Rows here ignore taps; the list only shows the merge order.
        VideoListAdapter adapter = new VideoListAdapter(getContext(), position -> {
        });
        adapter.addAll(videos);
        RecyclerView list = findView(R.id.rv_merge_video);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onNameEntered(String name, String extension) {
        // The stored folder ends with a separator, as the default does.
        String savePath = Preferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(savePath)) {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoEditor/";
        }
        // The folder is created before the name is appended; whether mkdirs succeeds is not
        // checked.
        new File(savePath).mkdirs();
        // The extension is always .mp4; the extension argument (empty from FileNameDialog) is not
        // used.
        savePath += name + ".mp4";
        // FileNameDialog has already closed itself before calling onNameEntered, so on a name
        // clash the user must open the save menu again.
        if (new File(savePath).exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first video's path goes as extra_video_path, and type 3 marks a merge. The
        // destination duration is in whole seconds, e.g. 95500 ms gives 95.
        requireContext().startService(new Intent(getContext(), ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", buildCommand(savePath))
                .putExtra("extra_video_path", videos.get(0).getPath())
                .putExtra("extra_video_title", name)
                .putExtra("extra_new_video_path", savePath)
                .putExtra("extra_duration", totalDuration)
                .putExtra("extra_type_convert", 3)
                .putExtra("extra_duration_destination_file", (int) (totalDuration / 1000)));
    }

    /**
     * Every video is scaled to the first one's size and set to 30 fps, so that videos of different
     * sizes, frame rates and codecs can be joined by the concat filter, e.g. for two videos:
     * [0:v]scale=W:H,setsar=1,fps=30[v0];[1:v]scale=W:H,setsar=1,fps=30[v1];[v0][0:a][v1][1:a]concat=n=2:v=1:a=1[v][a]
     * The concat filter needs sound from every part, so a video without any gets silence of its
     * length as an extra input.
     */
    private String[] buildCommand(String savePath) {
        // A resolution such as "1920x1080" becomes "1920:1080", the W:H form the scale filter
        // takes.
        String resolution = videos.get(0).getResolution();
        // Without a known resolution the videos are scaled to 1280x720.
        String size = resolution == null ? "1280:720" : resolution.replace('x', ':');
        List<String> command = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder concatInputs = new StringBuilder();
        List<String> silences = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            VideoModel video = videos.get(i);
            command.add("-i");
            command.add(video.getPath());
            filter.append("[").append(i).append(":v]scale=").append(size).append(",setsar=1,fps=30[v").append(i).append("];");
            // By default a video's sound is the audio stream of its own input.
            int audioInput = i;
            if (!FileUtils.hasAudio(video.getPath())) {
                // Silence inputs are numbered after all video inputs, and each one adds six
                // arguments, so silences.size() / 6 counts those already added. With three videos
                // where the second and third are silent, the second gets input 3 and the third
                // input 4.
                audioInput = videos.size() + silences.size() / 6;
                // The duration text in ms becomes seconds for -t, e.g. "4500" gives 4.5.
                Collections.addAll(silences, "-f", "lavfi", "-t", String.valueOf(Long.parseLong(video.getDuration()) / 1000f),
                        "-i", "anullsrc=r=44100:cl=stereo");
            }
            concatInputs.append("[v").append(i).append("][").append(audioInput).append(":a]");
        }
        // The silence inputs go after every video's -i, so their indices match the ones computed
        // in the loop.
        command.addAll(silences);
        // concat takes the pairs in the videos' order and emits one video and one audio stream,
        // labelled [v] and [a].
        filter.append(concatInputs).append("concat=n=").append(videos.size()).append(":v=1:a=1[v][a]");
        // Only the filter's outputs are mapped; the ultrafast preset favours speed over file size,
        // and the output path comes last.
        Collections.addAll(command, "-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]",
                "-preset", "ultrafast", savePath);
        return command.toArray(new String[0]);
    }

    @Override
    public void onDialogCancelled() {
        // The dialog calls this from its Cancel button, so saveDialog has been set by the menu tap
        // that opened it.
        saveDialog.dismiss();
    }

    @Override
    public void onInvalidCharacters() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
    }
}
