/*
 * Immutable holder of one video's title, path, length string, resolution and size that can travel
 * in a Parcel between components. writeToParcel and the Parcel constructor handle the five fields
 * in the same order, and CREATOR rebuilds objects through that constructor.
 */
package com.dallavan.videoeditorv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video or a converted file: its title, path, length in ms (as a string), resolution "WxH" and
 * size in bytes.
 */
public class VideoModel implements Parcelable {
    private final String title;
    private final String path;
    private final String duration;
    private final String resolution;
    private final long size;

    public VideoModel(String title, String path, String duration, String resolution, long size) {
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
        this.size = size;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * field.
     */
    protected VideoModel(Parcel in) {
        title = in.readString();
        path = in.readString();
        duration = in.readString();
        resolution = in.readString();
        size = in.readLong();
    }

    /**
     * Android looks up this static field by name to unparcel the class.
     */
    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        // 0 because the model holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeString(resolution);
        dest.writeLong(size);
    }
}
