// Small replacement for the maker's sliding panel layout (not served by any registry). The first
// child is the main content, the second the panel. Collapsed (state 1), only the panel's top strip
// shows at the bottom; a tap on that strip expands it (state 0) over the lower three quarters,
// dimming the content above, where a tap reaches the fade click listener.
package com.ralroza.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingUpPanelLayout extends FrameLayout {
    public static final int EXPANDED = 0;
    public static final int COLLAPSED = 1;

    public final int collapsedHeight;
    public int panelState = COLLAPSED;
    public View.OnClickListener fadeOnClickListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setOnClickListener(v -> setPanelState(EXPANDED));
    }

    public int getPanelState() {
        return panelState;
    }

    public void setPanelState(int state) {
        panelState = state;
        getChildAt(0).setAlpha(state == EXPANDED ? 0.4f : 1f);
        requestLayout();
    }

    public void setFadeOnClickListener(View.OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public int getPanelTop() {
        return panelState == EXPANDED ? getHeight() / 4 : getHeight() - collapsedHeight;
    }

    /**
     * The panel always measures three quarters of the height; collapsed, all but its strip lies
     * below the bottom edge.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() * 3 / 4, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getChildAt(1);
        panel.layout(0, getPanelTop(), right - left, getPanelTop() + panel.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return panelState == EXPANDED && event.getY() < getPanelTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (panelState == EXPANDED && event.getY() < getPanelTop()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && fadeOnClickListener != null) {
                fadeOnClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
