/*
 * Paints a grey track across the whole view, then a bar from the left whose width is progress over
 * max. Each setter stores its value and invalidates the view so onDraw repaints it.
 */
package com.ralroza.musicplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.core.util.MusicUtils;

/**
 * A thin bar showing how far the current song has played, in the theme colour over a grey track.
 */
public class CustomProgressBar extends View {
    public final Paint trackPaint = new Paint();
    public final Paint progressPaint = new Paint();
    public long max;
    public long progress;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33888888);
        progressPaint.setColor(MusicUtils.getThemeColor(context));
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // With max at zero the division is skipped and only the track shows.
        if (max > 0) {
            // Progress is capped at max, so the bar never passes the right edge; width 200 with
            // progress 30000 of 120000 draws 50 pixels.
            canvas.drawRect(0, 0, getWidth() * Math.min(progress, max) / (float) max, getHeight(), progressPaint);
        }
    }
}
