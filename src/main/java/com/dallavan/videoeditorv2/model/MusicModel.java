package com.dallavan.videoeditorv2.model;

/**
 * A music track of the device: title, path and length in ms.
 */
public class MusicModel {
    private final String title;
    private final String path;
    private final long durationMillis;

    public MusicModel(String title, String path, long durationMillis) {
        this.title = title;
        this.path = path;
        this.durationMillis = durationMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}
