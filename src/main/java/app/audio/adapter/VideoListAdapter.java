/*
 * Items live in the multiselection library's BaseAdapter: callers fill them with addAll and read
 * them back with getItems. The listener receives only a position, so each caller maps it back to a
 * VideoModel, either through getItems or through a list it gave to addAll in the same order.
 */
package app.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.util.FileUtils;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.lachkar.edit_video.maker.lachkar.R;
import com.yalantis.multiselection.lib.adapter.BaseAdapter;

/**
 * Rows of videos showing title and duration; a tap reports the row's position to the listener.
 * In SelectVideoFragment it is the list of all device videos.
 */
public class VideoListAdapter extends BaseAdapter<VideoModel, VideoListAdapter.ViewHolder> {
    private final Context context;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public VideoListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_merge_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // getItems is the list built up by addAll calls, so row positions follow the order the
        // videos were added.
        VideoModel video = getItems().get(position);
        holder.title.setText(video.getTitle());
        // getDuration holds a number as text (milliseconds, as MergeVideoFragment treats it); text
        // that is not a number throws NumberFormatException during binding.
        holder.duration.setText(FileUtils.formatDuration(Long.parseLong(video.getDuration())));
        // The position is read at tap time rather than captured at bind time, so it stays right
        // after rows shift; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(holder.getAdapterPosition()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_merge_title);
            duration = itemView.findViewById(R.id.tv_merge_duration);
        }
    }
}
