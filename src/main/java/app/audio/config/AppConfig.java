package app.audio.config;

import android.os.Environment;

import java.io.File;

/**
 * Fixed places of the app's files.
 */
public class AppConfig {
    /**
     * Trimmed music clips made for the add-music tab.
     */
    public static final File MUSIC_OUTPUT_DIR =
            new File(Environment.getExternalStorageDirectory(), "VideoEditor/.music");

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
