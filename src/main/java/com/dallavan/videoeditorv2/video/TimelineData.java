/*
 * Holds a timeline's model: one VideoSource giving a file path, and an ordered list of FrameItem
 * entries, each with a position index, a timestamp, a name, a thumbnail Bitmap, a description, an
 * order value and a selection flag. FrameItem and VideoSource both extend Element, which adds a
 * public weight field. getClips hands out the live list, so callers change it through that
 * reference, while getClipArray returns a new array of the same FrameItem objects.
 */
package com.dallavan.videoeditorv2.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class TimelineData {
    private VideoSource source;

    public VideoSource getSource() {
        return source;
    }

    public FrameItem[] getClipArray() {
        // The array is new on each call, so reordering it leaves the list untouched, but its
        // elements are the same FrameItem objects, so edits to them show in the list.
        return clips.toArray(new FrameItem[clips.size()]);
    }

    public List<FrameItem> getClips() {
        return clips;
    }

    public void setSource(VideoSource source) {
        this.source = source;
    }

    /**
     * Created with the object, so getClips never returns null, and both getters read this one
     * list.
     */
    private List<FrameItem> clips = new ArrayList<>();

    /**
     * order is set only by the constructor; index, timestamp, name, thumbnail, description and
     * selection can all change later, and selected starts false.
     */
    public static class FrameItem extends Element {
        private int index;
        private long timestamp;
        private String name;
        private Bitmap thumbnail;
        private String description;
        private boolean selected = false;
        private int order;
        public String label;
        public float scale;
        public FrameItem(int index, long timestamp, String name, Bitmap thumbnail, String description, int order) {
            this.index = index;
            this.timestamp = timestamp;
            this.name = name;
            this.thumbnail = thumbnail;
            this.description = description;
            this.order = order;
        }
        public long getTimestamp() {
            return timestamp;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getOrder() {
            return order;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getIndex() {
            return index;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }


    }

    /**
     * weight is public and stays 0 until a caller assigns it.
     */
    public abstract static class Element {
        public int weight;
    }

    public static class VideoSource extends Element {
        private String path;

        public VideoSource(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
