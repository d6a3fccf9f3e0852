package com.ralroza.musicplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralroza.musicplayer.R;

/**
 * Shows what a tap on its button does: "Play" while stopped (green) and "Pause" while playing
 * (amber).
 */
public class PlayPauseButton extends AppCompatTextView {
    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setPlaying(false);
    }

    public void setPlaying(boolean playing) {
        setText(playing ? R.string.pause : R.string.play);
        setBackgroundColor(playing ? 0xFFFFC107 : 0xFF66BB6A);
    }
}
