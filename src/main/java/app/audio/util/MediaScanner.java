package app.audio.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about a file the app wrote, so galleries and players find it.
 */
public class MediaScanner {
    public static void scanVideo(Context context, String path, String title) {
        scan(context, path, "video/*");
    }

    public static void scanGif(Context context, String path, String title) {
        scan(context, path, "image/gif");
    }

    public static void scanAudio(Context context, String path, String title) {
        scan(context, path, "audio/*");
    }

    private static void scan(Context context, String path, String mimeType) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                new String[]{mimeType}, null);
    }
}
