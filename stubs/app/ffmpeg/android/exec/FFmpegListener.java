// Stand-in for the ffmpeg wrapper library's command listener.
package app.ffmpeg.android.exec;

/**
 * Told how one ffmpeg command goes, always on the main thread: onStart, onProgress for each output
 * line, then onSuccess or onFailure with the whole output, then onFinish.
 */
public interface FFmpegListener {
    void onStart();

    void onProgress(String line);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
