/*
 * Picks two or more device videos for merging. initViews builds a MultiSelect with the full video
 * list on the left and chosen videos on the right. It also registers a receiver through which
 * another screen can move a video, by path, from the left list to the right one. The toolbar
 * either sends the selection and summed duration to MergeVideoFragment, or opens AddVideoFragment
 * with the videos not yet selected. The receiver is unregistered in onDestroy.
 */
package app.audio.convert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.adapter.SelectedVideoAdapter;
import app.audio.adapter.VideoListAdapter;
import app.audio.util.FileUtils;
import app.audio.util.toast.ToastUtils;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.lachkar.edit_video.maker.lachkar.R;
import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectVideoFragment extends BaseFragment {
    private TextView emptyText;
    private SelectedVideoAdapter folderAdapter;
    private VideoListAdapter videoAdapter;
    private MultiSelect<VideoModel> selector;
    /**
     * Refreshed from selector at the start of each toolbar action, so between actions it can
     * differ from the on-screen selection.
     */
    private List<VideoModel> selectedVideos = new ArrayList<>();
    private List<VideoModel> allVideos = new ArrayList<>();
    private View folderView;
    /**
     * Handles "update_choose_video". The "model" extra is a video path, and each left-list item
     * with that path is removed and added to the right adapter. A broadcast with this action must
     * carry extras.
     */
    private BroadcastReceiver videoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals("update_choose_video")) {
                    String modelId = intent.getExtras().getString("model");
                    for (int i = 0; i < videoAdapter.getItems().size(); i++) {
                        if (videoAdapter.getItems().get(i).getPath().equals(modelId)) {
                            VideoModel model = videoAdapter.getItemAt(i);
                            videoAdapter.removeItemAt(i);
                            folderAdapter.add(model, false);
                        }
                    }
                }
            }
        }
    };

    public static SelectVideoFragment newInstance() {
        Bundle args = new Bundle();
        SelectVideoFragment fragment = new SelectVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the catch lets onDestroy reach super.onDestroy.
            getContext().unregisterReceiver(videoUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.select_file));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_details_gallery_folder);
        // Always returns true, so each menu click counts as handled.
        getToolbar().setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select_file:
                    collectSelection();
                    // Merging needs at least two videos; with fewer, an error toast shows and
                    // nothing else happens.
                    if (selectedVideos.size() < 2) {
                        ToastUtils.makeText(getContext(), getString(R.string.you_need_to_have), ToastUtils.TYPE_ERROR, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        long durationSeconds = 0;
                        for (VideoModel video : selectedVideos) {
                            // Each video's getDuration string is parsed as a long and summed, so
                            // "12" and "30" give 42. A non-numeric value throws
                            // NumberFormatException.
                            durationSeconds += Long.parseLong(video.getDuration());
                        }

                        Bundle args = new Bundle();
                        // putParcelableArrayList takes an ArrayList, so this raw cast needs
                        // selectedVideos to be an ArrayList at runtime.
                        args.putParcelableArrayList("list_video", (ArrayList) selectedVideos);
                        args.putLong("duration_video_merger", durationSeconds);
                        replaceFragment(MergeVideoFragment.newInstance(args), containerId);
                        break;
                    }
                case R.id.item_search:
                    // Reloads the full list and drops, by path, each video already selected (only
                    // the first match for each selection). AddVideoFragment is then offered only
                    // the rest.
                    List<VideoModel> filteredList = FileUtils.getVideoList(getContext(), 0, null, true);
                    if (selector.getSelectedItems().size() > 0) {
                        selectedVideos = selector.getSelectedItems();
                        for (VideoModel selected : selectedVideos) {
                            Iterator<VideoModel> it = filteredList.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    VideoModel listed = it.next();
                                    if (selected.getPath().equals(listed.getPath())) {
                                        // The removal goes through the list rather than the
                                        // iterator, and break follows at once, so the iterator is
                                        // not used after the list changes.
                                        filteredList.remove(listed);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    Bundle args = new Bundle();
                    args.putParcelableArrayList("list_video", (ArrayList) filteredList);
                    addFragment(AddVideoFragment.newInstance(args), containerId);
                    break;
            }
            return true;
        });
    }

    @Override
    public void initViews() {
        emptyText = findView(R.id.tv_no_audio);
        folderView = findView(R.id.viewDetailsSelectFolder);

        MultiSelectBuilder<VideoModel> builder = new MultiSelectBuilder<>(VideoModel.class).withContext(getActivity()).mountOn(findView(R.id.viewDetailsSelectFolder)).withSidebarWidth(62.0f);
        // Both adapters are attached to the builder before build() is called on it.
        setupSelector(builder);
        selector = builder.build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("update_choose_video");
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // fragment's whole life rather than only while it is visible.
        getContext().registerReceiver(videoUpdateReceiver, filter);
    }

    public boolean collectSelection() {
        // The return value is always false, and the toolbar handler ignores it.
        selectedVideos = selector.getSelectedItems();
        return false;
    }

    private void setupSelector(MultiSelectBuilder<VideoModel> builder) {
        // allVideos fills the left adapter and decides whether the picker or the empty message is
        // shown.
        allVideos = FileUtils.getVideoList(getContext(), 0, null, true);
        // These lambdas read selector only when an item is clicked. By then selector has been
        // assigned from builder.build().
        videoAdapter = new VideoListAdapter(getContext(), position -> selector.select(position));
        folderAdapter = new SelectedVideoAdapter(getContext(), position -> selector.deselect(position));
        videoAdapter.addAll(allVideos);
        builder.withLeftAdapter(videoAdapter).withRightAdapter(folderAdapter);

        // With no videos, only the empty message shows.
        if (allVideos.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            folderView.setVisibility(View.GONE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        folderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_details_select_folder;
    }
}
