/*
 * An SQLiteOpenHelper kept as one shared instance over a single converted_file table. insertVideo
 * adds a row for each file made, and getVideos reads the rows of one type, newest first, into
 * VideoModel objects. The schema is version 1 and onUpgrade does nothing.
 */
package app.audio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallavan.videoeditorv2.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The files the app has made (My Studio), by type: 0 video, 1 audio, 2 GIF.
 */
public class VideoDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "converted_file";
    private static VideoDatabase instance;
    private final Context context;

    private VideoDatabase(Context context) {
        super(context, "video_editor.db", null, 1);
        this.context = context;
    }

    public static synchronized VideoDatabase getInstance(Context context) {
        // Compared with the application context, so callers from any screen share one helper; a
        // new one is made only when that context differs from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VideoDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids grow with each insert, so getVideos sorts on id to put the newest
        // first. size is stored as TEXT, while duration is stored as INTEGER.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
                + " duration INTEGER, size TEXT, type INTEGER, resolution TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertVideo(String name, String path, long duration, String size, int type, String resolution, String extra) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("type", type);
        values.put("resolution", resolution);
        values.put("extra", extra);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The recorded files of one type, newest first.
     */
    public List<VideoModel> getVideos(int type) {
        List<VideoModel> videos = new ArrayList<>();
        // The column order fixes the indexes read below: 0 name, 1 path, 2 duration, 3 resolution,
        // 4 size.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "path", "duration", "resolution", "size"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "id DESC");
        while (cursor.moveToNext()) {
            long size;
            try {
                // size is TEXT, so a null or non-numeric value throws NumberFormatException and is
                // taken as 0.
                size = Long.parseLong(cursor.getString(4));
            } catch (NumberFormatException e) {
                size = 0;
            }
            // The stored integer duration goes back to text, the form VideoModel takes it in.
            videos.add(new VideoModel(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2)),
                    cursor.getString(3), size));
        }
        cursor.close();
        return videos;
    }
}
