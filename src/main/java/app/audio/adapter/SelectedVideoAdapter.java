package app.audio.adapter;

import android.content.Context;

/**
 * The chosen videos in SelectVideoFragment, in the order chosen; rows as in VideoListAdapter.
 */
public class SelectedVideoAdapter extends VideoListAdapter {

    public SelectedVideoAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }
}
