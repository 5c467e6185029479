package app.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.lachkar.edit_video.maker.lachkar.R;

import java.util.List;

/**
 * Rows of music tracks by title. A tap reports the row's position in the shown list.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder> {
    private final Context context;
    private List<MusicModel> musicList;
    private final OnMusicSelectedListener listener;

    /**
     * Told which row was tapped.
     */
    public interface OnMusicSelectedListener {
        void onMusicSelected(int position);
    }

    /**
     * The list is kept, not copied, so changes the caller makes to it show after a notify.
     */
    public MusicAdapter(Context context, List<MusicModel> musicList, OnMusicSelectedListener listener) {
        this.context = context;
        this.musicList = musicList;
        this.listener = listener;
    }

    public void setData(List<MusicModel> musicList) {
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MusicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MusicHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MusicHolder holder, int position) {
        holder.titleView.setText(musicList.get(position).getTitle());
        holder.itemView.setOnClickListener(view -> listener.onMusicSelected(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return musicList == null ? 0 : musicList.size();
    }

    /**
     * One row: the track's title.
     */
    static class MusicHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        MusicHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_music_title);
        }
    }
}
