// Stand-in for the ffmpeg wrapper library's exception.
package app.ffmpeg.android.exec.error;

/**
 * Thrown when an ffmpeg command cannot be started, for example while another one runs.
 */
public class FFmpegException extends Exception {

    public FFmpegException(String message) {
        super(message);
    }
}
