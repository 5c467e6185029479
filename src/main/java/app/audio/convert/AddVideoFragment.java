/*
 * initViews fills a VideoListAdapter from the "list_video" argument and shows it in rv_add_video.
 * A tap looks the video up in the adapter's items, broadcasts its path within this app's package,
 * then pops this screen so the previous one is shown again.
 */
package app.audio.convert;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.adapter.VideoListAdapter;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.lachkar.edit_video.maker.lachkar.R;

/**
 * Offers the videos that SelectVideoFragment has not chosen yet (list_video). A tap sends
 * update_choose_video with the video's path, which chooses it there, and goes back.
 */
public class AddVideoFragment extends BaseFragment {
    private VideoListAdapter adapter;

    public static AddVideoFragment newInstance(Bundle args) {
        AddVideoFragment fragment = new AddVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getParentFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.merge_add_title));
    }

    @Override
    public void initViews() {
        // The lambda reads the adapter field, which is assigned before any row exists to be
        // tapped.
        adapter = new VideoListAdapter(getContext(), position -> {
            VideoModel video = adapter.getItems().get(position);
            // setPackage limits delivery to receivers inside this app; the receiver gets the path
            // as a string under "model", not the VideoModel.
            requireContext().sendBroadcast(new Intent("update_choose_video")
                    .putExtra("model", video.getPath())
                    .setPackage(requireContext().getPackageName()));
            getParentFragmentManager().popBackStack();
        });
        // Arguments without "list_video" pass null to addAll; null arguments throw here.
        adapter.addAll(getArguments().<VideoModel>getParcelableArrayList("list_video"));
        RecyclerView list = findView(R.id.rv_add_video);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
    }
}
