// Stand-in for the ffmpeg wrapper library: runs Debian's ffmpeg binary instead of a bundled one.
package app.ffmpeg.android.exec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ffmpeg.android.exec.error.FFmpegException;

/**
 * Runs the {@code ffmpeg} found on PATH with the given arguments, one command at a time, on a
 * background thread, with stdin closed and stderr merged into the output. Every report goes to the
 * main thread.
 */
public final class FFmpegRunner {
    private static FFmpegRunner instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConvertListener> convertListeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile boolean killed;
    private volatile Process process;

    private FFmpegRunner() {
    }

    public static synchronized FFmpegRunner getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegRunner();
        }
        return instance;
    }

    /**
     * The same shared runner as {@link #getInstance}.
     */
    public static FFmpegRunner create(Context context) {
        return getInstance(context);
    }

    /**
     * Adds a listener told after each command. Declared to throw for its callers; adding cannot
     * fail here.
     */
    public void addListener(ConvertListener listener) throws FFmpegException {
        convertListeners.add(listener);
    }

    /**
     * Starts ffmpeg with args in the background.
     *
     * @throws FFmpegException while another command runs
     */
    public void execute(String[] args, FFmpegListener listener) throws FFmpegException {
        synchronized (this) {
            if (running) {
                throw new FFmpegException("An ffmpeg command is already running");
            }
            running = true;
            killed = false;
        }
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        new Thread(() -> run(command, listener), "ffmpeg").start();
    }

    private void run(List<String> command, FFmpegListener listener) {
        mainHandler.post(listener::onStart);
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            Process p = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            process = p;
            if (killed) {
                p.destroy();
            }
            Reader reader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    report(line, output, listener);
                } else {
                    line.append((char) c);
                }
            }
            report(line, output, listener);
            success = p.waitFor() == 0 && !killed;
        } catch (Exception e) {
            output.append(e).append('\n');
        }
        process = null;
        String result = output.toString();
        boolean ok = success;
        running = false;
        mainHandler.post(() -> {
            if (ok) {
                listener.onSuccess(result);
            } else {
                listener.onFailure(result);
            }
            listener.onFinish();
            for (ConvertListener convertListener : convertListeners) {
                convertListener.onComplete();
            }
        });
    }

    // Sends a finished, non-empty line to onProgress and empties the buffer.
    private void report(StringBuilder line, StringBuilder output, FFmpegListener listener) {
        if (line.length() == 0) {
            return;
        }
        String text = line.toString();
        line.setLength(0);
        output.append(text).append('\n');
        mainHandler.post(() -> listener.onProgress(text));
    }

    public boolean isCommandRunning() {
        return running;
    }

    /**
     * Stops the running command, which then reports failure.
     *
     * @return whether a command was running
     */
    public boolean killRunningProcesses() {
        if (!running) {
            return false;
        }
        killed = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        return true;
    }
}
