package com.ralroza.musicplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.core.util.MusicUtils;

/**
 * The player's seek bar, in the accent colour. Dragging it moves the progress under the finger
 * and reports the start, each change and the end of the drag to the listener.
 */
public class MaskProgressView extends CustomProgressBar {
    public OnProgressChangeListener listener;

    public MaskProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(MusicUtils.getAccentColor(context));
    }

    public long getProgress() {
        return progress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || max <= 0 || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                listener.onStartTracking();
                // The pressed point already seeks, as the moves that follow do
            case MotionEvent.ACTION_MOVE:
                setProgress((long) (Math.max(0, Math.min(event.getX(), getWidth())) / getWidth() * max));
                listener.onProgressChanged(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onStopTracking();
                return true;
            default:
                return true;
        }
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(long progress);

        void onStartTracking();

        void onStopTracking();
    }
}
