/*
 * Shows a strip of video thumbnails with two draggable handles that select a trim range, kept as
 * fractions of the track width and reported in milliseconds. setVideoPath opens a
 * MediaMetadataRetriever and reads the duration. The next onDraw, finding no frames and no task,
 * starts a chain of AsyncTasks: each reads, scales and crops one frame in the background, then on
 * the UI thread appends it to the frame list, redraws and starts the next. onTouchEvent moves the
 * handles and notifies the OnProgressChangeListener. The static lock guards the retriever between
 * callers and background tasks, and release or clearFrames recycles the bitmaps and stops the
 * chain.
 */
package com.dallavan.videoeditorv2.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.audio.util.Logger;
import app.audio.util.FileUtils;

import com.dallavan.videoeditorv2.view.DimensionUtil;
import com.lachkar.edit_video.maker.lachkar.R;

import java.util.ArrayList;

public class VideoTimelineView extends View {

    /**
     * Static, so one lock serves every instance; it serializes setVideoPath and release against
     * getFrameAtTime in the background tasks.
     */
    private static final Object lock = new Object();//for variable lock
    Rect rect = new Rect();
    Drawable leftHandle;
    Drawable rightHandle;
    boolean dirty;
    private Context context;
    /**
     * Duration in milliseconds from the metadata; 0 until a path is set or when reading fails.
     */
    private long videoLength = 0L;
    private Paint whitePaint;
    private Paint handlePaint;
    /**
     * leftProgress and rightProgress are fractions of the track width from 0 to 1; touch handling
     * keeps left at or below right.
     */
    private float leftProgress = 0.0f;
    private float rightProgress = 1.0f;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    /**
     * Pixel distance between the finger and the handle at ACTION_DOWN, subtracted on each move so
     * the handle does not jump to the finger.
     */
    private float dragOffset = 0.0F;
    private int textY;
    private MediaMetadataRetriever retriever = null;
    private OnProgressChangeListener progressListener = null;
    /**
     * The index in this list is the frame's slot on the strip; entries may be null when a frame
     * could not be read, and they still take up a slot.
     */
    private ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * Latest task in the extraction chain; null means extraction has not started or was cancelled,
     * which makes the next onDraw start it from frame 0.
     */
    private AsyncTask<Integer, Integer, Bitmap> frameTask = null;
    /**
     * Milliseconds between sampled frames, set when extraction starts from frame 0.
     */
    private long frameInterval = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;
    private Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    public VideoTimelineView(Context context) {
        super(context);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public long getVideoLength() {
        return videoLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is the measured width less 46dp and starts 16dp from the left edge; e.g. with
        // 1dp = 1px and a 1000px view, width is 954, and leftProgress 0.25 puts startX at 238 + 16
        // = 254.
        int width = getMeasuredWidth() - DimensionUtil.dpToPx(getContext(), 46);
        Logger.debug("ccccccc " + width);
        int startX = (int) (width * leftProgress) + DimensionUtil.dpToPx(getContext(), 16);
        int endX = (int) (width * rightProgress) + DimensionUtil.dpToPx(getContext(), 16);

        canvas.save();
        // Clips the thumbnails and the selection border to the track row, from 16dp to width +
        // 20dp across and from thumbTop to 2dp below thumbBottom.
        canvas.clipRect(DimensionUtil.dpToPx(getContext(), 16), thumbTop, width + DimensionUtil.dpToPx(getContext(), 20), thumbBottom + DimensionUtil.dpToPx(getContext(), 2));
        // The first draw after a path is set, or after clearFrames, starts extraction; while
        // retriever is null, extractFrame returns without creating a task, so each later draw
        // tries again.
        if (frames.isEmpty() && frameTask == null) {
            extractFrame(0);
        } else {
            int start = 0;
            // start counts null entries too, so each bitmap lands in its own slot at 16dp +
            // frameWidth × position.
            for (Bitmap bitmap : frames) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, DimensionUtil.dpToPx(getContext(), 16) + frameWidth * start, thumbTop, null);
                }
                start++;
            }
        }
        // Draws the selection frame: a 5dp bar at each handle plus 2dp lines along the top and
        // bottom between them.
        canvas.drawRect(startX, thumbTop, startX + DimensionUtil.dpToPx(getContext(), 5), thumbBottom + DimensionUtil.dpToPx(getContext(), 2), handlePaint);
        canvas.drawRect(endX - DimensionUtil.dpToPx(getContext(), 1), thumbTop, endX + DimensionUtil.dpToPx(getContext(), 4), thumbBottom + DimensionUtil.dpToPx(getContext(), 2), handlePaint);
        canvas.drawRect(startX + DimensionUtil.dpToPx(getContext(), 2), thumbTop, endX + DimensionUtil.dpToPx(getContext(), 4), thumbTop + DimensionUtil.dpToPx(getContext(), 2), handlePaint);
        canvas.drawRect(startX + DimensionUtil.dpToPx(getContext(), 2), thumbBottom, endX + DimensionUtil.dpToPx(getContext(), 4), thumbBottom + DimensionUtil.dpToPx(getContext(), 2), handlePaint);
        canvas.restore();
        // Handles are drawn after restore, so their 22dp-wide drawables, from 9dp left to 13dp
        // right of each edge, are not cut by the clip.
        leftHandle.setBounds(startX - DimensionUtil.dpToPx(getContext(), 9), thumbTop, startX + DimensionUtil.dpToPx(getContext(), 13), thumbBottom + DimensionUtil.dpToPx(getContext(), 2));
        leftHandle.draw(canvas);
        rightHandle.setBounds(endX - DimensionUtil.dpToPx(getContext(), 9), thumbTop, endX + DimensionUtil.dpToPx(getContext(), 13), thumbBottom + DimensionUtil.dpToPx(getContext(), 2));
        rightHandle.draw(canvas);
        Log.d("xxxxxxx", " " + DimensionUtil.dpToPx(getContext(), 40) + "__" + width + DimensionUtil.dpToPx(getContext(), 20));
        // Times are videoLength scaled by the fractions, in milliseconds: the start time near the
        // left, the end time at the right end of the track, and the selected length at the view's
        // centre. Each baseline sits half a text size above textY, which equals thumbTop, so the
        // text stays above the thumbnail row.
        canvas.drawText(FileUtils.formatDuration((long) (videoLength * leftProgress)), DimensionUtil.dpToPx(getContext(), 30), textY - timePaint.getTextSize() / 2, timePaint);
        canvas.drawText(FileUtils.formatDuration((long) (videoLength * rightProgress)), width + DimensionUtil.dpToPx(getContext(), 16), textY - timePaint.getTextSize() / 2, timePaint);
        canvas.drawText(FileUtils.formatDuration((long) (videoLength * (rightProgress - leftProgress))), getWidth() / 2, textY - timePaint.getTextSize() / 2, timePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is the bottom of the thumbnail row plus one text size, capped by the parent's
        // size unless the spec is UNSPECIFIED; width stays as super measured it.
        int h = thumbBottom + getResources().getDimensionPixelSize(R.dimen._10ssp);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            h = Math.min(h, hSize);
        }
        setMeasuredDimension(getMeasuredWidth(), h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (ev == null) {
            return false;
        }
        // Handle positions are recomputed with the same formula as onDraw, so hit testing matches
        // what is drawn.
        int width = getMeasuredWidth() - DimensionUtil.dpToPx(getContext(), 46);
        int startX = (int) (width * leftProgress) + DimensionUtil.dpToPx(getContext(), 16);
        int endX = (int) (width * rightProgress) + DimensionUtil.dpToPx(getContext(), 16);
        float touchX = ev.getX();
        float touchY = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The left hit zone runs from 20dp before its edge to 5dp after it, and the right one
            // from 5dp before to 20dp after; the left is tested first, so when the handles meet
            // the left one is picked.
            int locationHandle = DimensionUtil.dpToPx(getContext(), 20);
            if (startX - locationHandle <= touchX && touchX <= startX + locationHandle / 4 && touchY >= 0 && touchY <= getMeasuredHeight()) {
                draggingLeft = true;
                dragOffset = (int) (touchX - startX);
                // Stops a scrolling parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            } else if (endX - locationHandle / 4 <= touchX && touchX <= endX + locationHandle && touchY >= 0 && touchY <= getMeasuredHeight()) {
                draggingRight = true;
                dragOffset = (int) (touchX - endX);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (draggingLeft) {
                draggingLeft = false;
                return true;
            } else if (draggingRight) {
                draggingRight = false;
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The left edge is clamped between the track start and the right edge, then turned
            // back into a fraction; e.g. width 954 and startX 493 give (493 − 16) / 954 = 0.5.
            if (draggingLeft) {
                startX = (int) (touchX - dragOffset);
                if (startX < DimensionUtil.dpToPx(getContext(), 16)) {
                    startX = DimensionUtil.dpToPx(getContext(), 16);
                } else if (startX > endX) {
                    startX = endX;
                }
                leftProgress = (startX - DimensionUtil.dpToPx(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    // The listener learns which handle moved and gets both edges in milliseconds;
                    // e.g. 0.5 of a 60000 ms video gives 30000.
                    progressListener.onProgressChanged(true, (long) (leftProgress * videoLength), (long) (rightProgress * videoLength));
                }
                invalidate();
                return true;
            } else if (draggingRight) {
                // The right edge is clamped between the left edge and the track end at width +
                // 16dp.
                endX = (int) (touchX - dragOffset);
                if (endX < startX) {
                    endX = startX;
                } else if (endX > width + DimensionUtil.dpToPx(getContext(), 16)) {
                    endX = width + DimensionUtil.dpToPx(getContext(), 16);
                }
                rightProgress = (endX - DimensionUtil.dpToPx(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    progressListener.onProgressChanged(false, (long) (leftProgress * videoLength), (long) (rightProgress * videoLength));
                }
                invalidate();
                return true;
            }
        }
        // A down outside both hit zones returns false, so the rest of that gesture is not
        // delivered to this view.
        return false;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressListener = listener;
    }

    public void setVideoPath(String path) {
        // Any previous retriever is released before a new one is opened, under lock, as a
        // thumbnail task may still be reading it.
        synchronized (lock) {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                retriever = null;
            }

            this.retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is in milliseconds. If parsing fails, videoLength is 0, which
                // callers read as a file that could not be read.
                videoLength = Long.parseLong(time);
            } catch (Exception ex) {
                Log.e("tmessages", ex.toString());
                videoLength = 0;
            }
        }
        // Only the range is reset here; thumbnails already extracted stay until clearFrames or
        // release.
        resetProgress();
    }

    /**
     * Frees the retriever under the lock, so any getFrameAtTime in progress finishes first, then
     * recycles every thumbnail and cancels the pending task.
     */
    public void release() {
        synchronized (lock) {
            try {
                if (retriever != null) {
                    retriever.release();
                    retriever = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Bitmap bitmap : frames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        frames.clear();
        if (frameTask != null) {
            frameTask.cancel(true);
            frameTask = null;
        }
    }

    /**
     * Selects the whole video; it does not invalidate, so callers redraw themselves.
     */
    public void resetProgress() {
        leftProgress = 0;
        rightProgress = 1;
    }

    private void init(Context context) {
        this.context = context;
        // Both handles use the same drawable resource.
        leftHandle = getResources().getDrawable(R.drawable.a);
        rightHandle = getResources().getDrawable(R.drawable.a);
        handlePaint = new Paint();
        handlePaint.setColor(getResources().getColor(R.color.colorAccent));
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        labelPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._10ssp));
        timePaint.setColor(Color.WHITE);
        timePaint.setAntiAlias(true);
        timePaint.setTypeface(Typeface.DEFAULT_BOLD);
        timePaint.setTextAlign(Paint.Align.CENTER);
        // The 10ssp size serves as the time text size and, with 10dp added, as the top of the
        // thumbnail row; the row is 45sdp tall, the same as frameHeight, so thumbnails fill it.
        textY = getResources().getDimensionPixelSize(R.dimen._10ssp);
        timePaint.setTextSize(textY);
        textY += DimensionUtil.dpToPx(getContext(), 10);
        thumbTop = textY;
        thumbBottom = thumbTop + getResources().getDimensionPixelOffset(R.dimen._45sdp);
    }

    private int thumbTop;
    private int thumbBottom;

    private void extractFrame(final int i) {
        if (retriever == null) {
            return;
        }
        // Layout is fixed once, when extraction starts. For example, a 1000px width less 16px
        // leaves 984, and a 90px frame height gives frameCount 10. frameWidth is then ceil(98.4) =
        // 99, so the cells cover the width, and a 60000 ms video gives a frameInterval of 6000 ms.
        if (i == 0) {
            frameHeight = getResources().getDimensionPixelOffset(R.dimen._45sdp);
            frameCount = (getMeasuredWidth() - DimensionUtil.dpToPx(getContext(), 16)) / frameHeight;
            frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - DimensionUtil.dpToPx(getContext(), 16)) / frameCount);
            frameInterval = videoLength / frameCount;
        }

        // Each task reads one frame and its onPostExecute starts the next, so frames are read one
        // at a time in order, and frameTask always holds the latest task.
        frameTask = new AsyncTask<Integer, Integer, Bitmap>() {
            private int frameIndex = 0;

            @Override
            protected Bitmap doInBackground(Integer... ints) {
                frameIndex = ints[0];
                if (isCancelled()) {
                    return null;
                }
                Bitmap bitmap = null;
                try {
                    synchronized (lock) {
                        // The time argument is in microseconds, hence × 1000 on the millisecond
                        // interval; OPTION_NEXT_SYNC takes the sync frame at or after that time.
                        bitmap = retriever.getFrameAtTime(frameInterval * frameIndex * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    if (bitmap != null) {
                        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
                        Canvas canvas = new Canvas(result);

                        float scaleX = frameWidth / (float) bitmap.getWidth();
                        float scaleY = frameHeight / (float) bitmap.getHeight();
                        // The larger scale fills the cell and crops the overflow; e.g. a 1920×1080
                        // frame in a 99×90 cell uses 90/1080 ≈ 0.083, giving 160×90, so left is
                        // −30 and the cell bitmap cuts off the sides.
                        float scale = scaleX > scaleY ? scaleX : scaleY;
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        // Centre the scaled frame inside the cell
                        int left = (frameWidth - w) / 2;
                        int top = (frameHeight - h) / 2;
                        Rect destRect = new Rect(left, top, left + w, top + h);
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // The full-size frame is recycled once drawn into the cell, so only the
                        // cell-sized copy is kept.
                        bitmap.recycle();
                        bitmap = result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task adds nothing and starts no successor; a null result is still
                // added, so later frames keep their slots.
                if (!isCancelled()) {
                    frames.add(bitmap);
                    invalidate();
                    // Indices 0 through frameCount are requested before the chain stops.
                    if (frameIndex < frameCount) {
                        extractFrame(frameIndex + 1);
                    }
                }
            }
        };
        // Only the first parameter is read; the thread pool executor lets this run alongside other
        // AsyncTasks instead of waiting in the serial queue.
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, null, null);
    }

    /**
     * With the list empty and frameTask null, the invalidate here makes the next onDraw extract
     * frames again from index 0, e.g. after setVideoPath loads another file.
     */
    public void clearFrames() {
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        frames.clear();
        if (frameTask != null) {
            frameTask.cancel(true); //Cancel the existing task
            frameTask = null;
        }
        invalidate();
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(boolean left, long leftProgress, long rightProgress);
    }
}
