/*
 * initViews loads the device videos and gives that same list to the adapter, so a tapped position
 * indexes it directly. openTool packs the arguments the chosen tool reads and adds that tool on
 * top of this list in containerId; add keeps this screen underneath, so Back returns to it.
 */
package app.audio.convert;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.adapter.VideoListAdapter;
import app.audio.util.FileUtils;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.lachkar.edit_video.maker.lachkar.R;

import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos. A pick opens the tool that Home asked for with "actrion": 0 and 1 the
 * video editor (TrimVideoFragment), 2 the audio converter (AudioConverterFragment), each with the
 * arguments it reads.
 */
public class PickVideoFragment extends BaseFragment {
    private int action;

    public static PickVideoFragment newInstance(Bundle args) {
        PickVideoFragment fragment = new PickVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pick_video;
    }

    @Override
    public void setupToolbar() {
        getToolbar().setTitle(getString(R.string.pick_video_title));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void initViews() {
        // Read once from the arguments and kept for openTool; the key is spelled as the callers
        // spell it.
        action = getArguments().getInt("actrion");
        RecyclerView list = findView(R.id.rv_video);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        List<VideoModel> videos = FileUtils.getVideoList(getContext(), 0, null, true);
        // The lambda indexes the same list handed to addAll, so positions match the rows.
        VideoListAdapter adapter = new VideoListAdapter(getContext(), position -> openTool(videos.get(position)));
        adapter.addAll(videos);
        list.setAdapter(adapter);
    }

    private void openTool(VideoModel video) {
        Bundle args = new Bundle();
        args.putParcelable("video_model", video);
        // Lowercased with a fixed locale so that ".MP4" and ".3GP" match, and case rules do not
        // vary by device language.
        String path = video.getPath().toLowerCase(Locale.US);
        // Only 2 opens the audio converter; every other value, not just 0 and 1, opens
        // TrimVideoFragment.
        if (action == 2) {
            args.putBoolean("extra_is_mp4_video", path.endsWith(".mp4"));
            addFragment(AudioConverterFragment.newInstance(args), containerId);
            return;
        }
        args.putInt("actrion", action);
        args.putString("video_resolution", video.getResolution());
        // The duration text must be a number, or parseLong throws and nothing opens.
        args.putLong("extra_duration", Long.parseLong(video.getDuration()));
        // Probes the file itself for an audio stream; the result tells the editor the video is
        // silent.
        args.putBoolean("extra_is_silent_video", !FileUtils.hasAudio(video.getPath()));
        args.putBoolean("extra_is_3gp_video", path.endsWith(".3gp"));
        addFragment(TrimVideoFragment.newInstance(args), containerId);
    }
}
