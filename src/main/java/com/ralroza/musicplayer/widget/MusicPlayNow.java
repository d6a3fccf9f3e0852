package com.ralroza.musicplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralroza.musicplayer.R;

/**
 * Marks the list row of the current song: "Playing" in green, or "Paused" in grey.
 */
public class MusicPlayNow extends AppCompatTextView {
    public MusicPlayNow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPlaying(false);
    }

    public void setPlaying(boolean playing) {
        setText(playing ? R.string.playing : R.string.paused);
        setTextColor(playing ? 0xFF2E7D32 : 0xFF757575);
    }
}
