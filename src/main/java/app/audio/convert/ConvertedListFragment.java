package app.audio.convert;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.audio.database.VideoDatabase;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.google.android.material.tabs.TabLayout;
import com.lachkar.edit_video.maker.lachkar.R;

/**
 * My Studio: the files the app has made, recorded in VideoDatabase, one tab per type (video 0,
 * audio 1, GIF 2). It opens at the tab given by the "open_fragment" argument.
 */
public class ConvertedListFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;

    public static ConvertedListFragment newInstance() {
        return newInstance(new Bundle());
    }

    public static ConvertedListFragment newInstance(Bundle args) {
        ConvertedListFragment fragment = new ConvertedListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        getToolbar().setTitle(R.string.home_my_studio);
    }

    @Override
    public void initViews() {
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView listView = findView(R.id.lv_converted);
        listView.setAdapter(adapter);

        TabLayout tabLayout = findView(R.id.tab_converted);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.studio_tab_video));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.studio_tab_audio));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.studio_tab_gif));
        int openTab = getArguments() == null ? 0 : getArguments().getInt("open_fragment", 0);
        tabLayout.getTabAt(openTab).select();
        showFiles(openTab);
        // Added after the first selection, so opening does not read the list twice.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFiles(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Lists the names of the recorded files of one type, newest first.
     */
    private void showFiles(int type) {
        adapter.clear();
        for (VideoModel file : VideoDatabase.getInstance(requireContext()).getVideos(type)) {
            adapter.add(file.getTitle());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_converted_list;
    }
}
