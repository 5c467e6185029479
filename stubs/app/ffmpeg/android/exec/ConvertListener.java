// Stand-in for the ffmpeg wrapper library's completion listener.
package app.ffmpeg.android.exec;

/**
 * Told on the main thread after each ffmpeg command ends, whatever its result.
 */
public interface ConvertListener {
    default void onComplete() {
    }
}
