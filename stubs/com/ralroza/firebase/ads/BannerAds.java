// Stand-in for the maker's banner ad view (ad services are not rebuilt here). While ads are on it
// shows a plain "Ad" placeholder; setShowAds(false) and the pro version hide it.
package com.ralroza.firebase.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralroza.musicplayer.R;

import app.AppUtils;

public class BannerAds extends FrameLayout {
    public boolean paused;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView placeholder = new TextView(context);
        placeholder.setText(R.string.ad);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(0xFFFFE082);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setShowAds(!AppUtils.isPro(context));
    }

    public void setShowAds(boolean show) {
        setVisibility(show && AppUtils.getInstance(getContext()).isBannerEnabled() ? VISIBLE : GONE);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        removeAllViews();
    }
}
