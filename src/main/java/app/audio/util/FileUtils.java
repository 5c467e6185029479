/*
 * Reads the device's media store and media files and turns what they give into models and display
 * strings. getVideoList and getMusicList query the media store through a cursor and read columns
 * with getString and getLong, which give null or 0 for a missing column. For videos with no stored
 * length or resolution, getVideoList can fall back to MediaMetadataRetriever. Each retriever use
 * ends in release, which only prints its own failure. The other methods are standalone helpers for
 * durations, ffmpeg progress lines, names, files, the keyboard and running services, and none
 * keeps state between calls.
 */
package app.audio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files and media of the device: the video and music lists from the media store, lengths, names
 * and ffmpeg's progress lines.
 */
public class FileUtils {
    /**
     * Matches hours, two-digit minutes and seconds with an optional fraction after "time=":
     * "time=00:01:23.45" gives groups "00", "01" and "23.45".
     */
    private static final Pattern PROGRESS_TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
    /**
     * One or more digits, an x, then one or more digits, as in "1920x1080"; format collects every
     * match.
     */
    private static final Pattern RESOLUTION = Pattern.compile("\\d+x\\d+");
    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

    /**
     * The device's videos. sortOrder 0 lists the newest first, any other value by name. A folder
     * keeps only the videos under it; withDuration reads the length and size from the file where
     * the media store has none.
     */
    public static List<VideoModel> getVideoList(Context context, int sortOrder, String folder, boolean withDuration) {
        List<VideoModel> videos = new ArrayList<>();
        // With no folder, both selection and args stay null and the query returns every video;
        // with one, DATA LIKE "folder%" keeps the paths that start with it.
        String selection = folder == null ? null : MediaStore.Video.Media.DATA + " LIKE ?";
        String[] selectionArgs = folder == null ? null : new String[]{folder + "%"};
        String order = sortOrder == 0 ? MediaStore.Video.Media.DATE_ADDED + " DESC" : MediaStore.Video.Media.DISPLAY_NAME + " ASC";
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE},
                selection, selectionArgs, order);
        // The resolver may return null; the caller then gets an empty list.
        if (cursor == null) {
            return videos;
        }
        // moveToFirst is false on an empty result, which skips the loop.
        if (cursor.moveToFirst()) {
            do {
                String path = getString(cursor, MediaStore.Video.Media.DATA);
                // continue in a do-while jumps to the moveToNext condition, so a row without a
                // path is skipped and the loop still advances.
                if (path == null) {
                    continue;
                }
                long duration = getLong(cursor, MediaStore.Video.Media.DURATION);
                long width = getLong(cursor, MediaStore.Video.Media.WIDTH);
                long height = getLong(cursor, MediaStore.Video.Media.HEIGHT);
                // A resolution is built only when both sides are positive; a 0 from getLong
                // (missing or NULL column) leaves it null so the retriever can fill it.
                String resolution = width > 0 && height > 0 ? width + "x" + height : null;
                // The file is opened only when withDuration is set and the store lacks a length or
                // a resolution.
                if (withDuration && (duration <= 0 || resolution == null)) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        if (duration <= 0) {
                            // parseLong turns a null or non-numeric value into 0, so duration
                            // stays 0 when the file has no length either.
                            duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        }
                        String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        // Only a missing resolution is replaced, and the retriever's width and
                        // height strings are joined as they come.
                        if (resolution == null && videoWidth != null && videoHeight != null) {
                            resolution = videoWidth + "x" + videoHeight;
                        }
                    } catch (Exception e) {
                        // A file that cannot be opened still yields an entry, with whatever the
                        // store gave.
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so the retriever is freed after a failure too.
                        release(retriever);
                    }
                }
                long size = getLong(cursor, MediaStore.Video.Media.SIZE);
                // A size of 0 or less, including a missing column, falls back to the file's
                // length, which is 0 for a missing file.
                if (size <= 0) {
                    size = new File(path).length();
                }
                String name = getString(cursor, MediaStore.Video.Media.DISPLAY_NAME);
                // The display name falls back to the last path segment. Duration is stored as its
                // decimal string, "0" when unknown, and resolution may be null.
                videos.add(new VideoModel(name != null ? name : new File(path).getName(), path, String.valueOf(duration), resolution, size));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return videos;
    }

    /**
     * The device's music tracks, by title.
     */
    public static List<MusicModel> getMusicList(Context context) {
        List<MusicModel> music = new ArrayList<>();
        // Keeps only rows whose IS_MUSIC flag is not "0", sorted by title.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            return music;
        }
        if (cursor.moveToFirst()) {
            do {
                String path = getString(cursor, MediaStore.Audio.Media.DATA);
                // Rows without a path are skipped; the title may still be null, and duration is 0
                // when missing.
                if (path != null) {
                    music.add(new MusicModel(getString(cursor, MediaStore.Audio.Media.TITLE), path,
                            getLong(cursor, MediaStore.Audio.Media.DURATION)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return music;
    }

    /**
     * The tracks whose title holds the query, ignoring case; an empty query keeps them all.
     */
    public static List<MusicModel> filterByName(List<MusicModel> music, String query) {
        List<MusicModel> result = new ArrayList<>();
        // The query is trimmed and lower-cased with Locale.ROOT, like each title, so "  Rock "
        // matches "Hard ROCK". A null or blank query gives "", which every title contains.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (MusicModel model : music) {
            // A null title counts as "", so it matches only an empty query.
            String title = model.getTitle() == null ? "" : model.getTitle().toLowerCase(Locale.ROOT);
            if (title.contains(needle)) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * The extension of the file name with its dot, for example ".mp4", or "" when it has none.
     */
    public static String getFileExtension(String path) {
        // Taking the name first keeps dots in folder names out, so "/a.b/clip" gives "". The last
        // dot wins: "clip.final.mp4" gives ".mp4", and a name that starts with a dot, such as
        // ".nomedia", comes back whole.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The length of a media file in ms, 0 when it cannot be read.
     */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing or non-numeric value parses to 0, and a file that cannot be opened also
            // gives 0 through the catch.
            return parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * True when the media file has an audio track.
     */
    public static boolean hasAudio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The key reads "yes" when an audio track exists; a null value or any error gives
            // false.
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (Exception e) {
            return false;
        } finally {
            release(retriever);
        }
    }

    /**
     * ms as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // Only whole seconds count, because the remainder under 1000 ms is dropped: 59999 gives
        // "00:59".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // From 3600 s the hour is shown: 3725000 ms is 3725 s, which gives 1, 3725/60 % 60 = 2
            // and 3725 % 60 = 5, so "1:02:05". Below an hour the minutes run up to 59, so 3599000
            // gives "59:59".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The seconds that an ffmpeg output line reports done in its "time=HH:MM:SS.ss", at most total;
     * 0 for a line without a time.
     */
    public static float getProgressTime(String line, long total) {
        if (line == null) {
            return 0;
        }
        Matcher matcher = PROGRESS_TIME.matcher(line);
        // find searches anywhere in the line and only the first time= counts.
        if (!matcher.find()) {
            return 0;
        }
        // For "time=00:01:23.45": 0*3600 + 1*60 + 23.45 = 83.45 s.
        float seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Float.parseFloat(matcher.group(3));
        // The seconds are compared with total as given, so 83.45 with total 60 gives 60. A total
        // of 0 or less returns the seconds uncapped.
        return total > 0 ? Math.min(seconds, total) : seconds;
    }

    public static boolean deleteFile(String path) {
        // A null path gives false without touching the file system; otherwise File.delete's result
        // is returned, which is false when nothing was deleted.
        return path != null && new File(path).delete();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With nothing focused, the window's decor view still supplies a window token to hide the
        // keyboard from.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the name holds a character that file names cannot have: \ / : * ? " < > |
     */
    public static boolean containsInvalidChars(String name) {
        for (char c : name.toCharArray()) {
            if (INVALID_CHARACTERS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching is on the full class name, so
        // a same-named class in another package does not count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "WxH" resolutions found in the text, separated by single spaces.
     */
    public static String format(String text) {
        // Matches are joined in the order found, one space apart: "1280x720, 640x480" gives
        // "1280x720 640x480", and no match gives "".
        StringBuilder builder = new StringBuilder();
        Matcher matcher = RESOLUTION.matcher(text);
        while (matcher.find()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(matcher.group());
        }
        return builder.toString();
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex is -1 for a column that is not in the projection, which yields null
        // instead of an exception.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL NULL both read as 0, and getVideoList treats 0 as unknown.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /**
     * Long.parseLong throws on null and on non-numeric text; both become 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A failure in release is caught here, so inside the callers' finally blocks it neither
     * replaces their return value nor escapes.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
