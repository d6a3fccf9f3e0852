/*
 * Turns the app bar's raw scroll offset into one of three states and calls onStateChanged only
 * when the state differs from the last one reported, so subclasses see each change once, not every
 * scrolled pixel.
 */
package app.core.design;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Reports when an AppBarLayout becomes fully expanded, fully collapsed or sits in between.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    public static final int EXPANDED = 0;
    public static final int COLLAPSED = 1;
    public static final int IDLE = 2;

    /**
     * Starts at -1, which matches no state, so the first offset received always reports.
     */
    public int currentState = -1;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is negative while collapsing, so its size is compared with the scroll range:
        // with a range of 300, -300 gives COLLAPSED and -120 gives IDLE.
        int state = verticalOffset == 0 ? EXPANDED
                : Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() ? COLLAPSED : IDLE;
        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
