// Stand-in for the maker's interstitial ad gate, which screens pass before opening the player, a
// playlist or a folder (ad services are not rebuilt here). No interstitial is ever shown, so a
// listener runs at once with false, or on the next resume when added while paused.
package app.core.ui.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ThemeHelper {
    public final Activity activity;
    public final List<Listener> pending = new ArrayList<>();
    /**
     * Whether the interstitial has been requested for this screen.
     */
    public boolean applied;
    public boolean paused;

    public ThemeHelper(Activity activity) {
        this.activity = activity;
    }

    public void addListener(Listener listener) {
        if (paused) {
            pending.add(listener);
        } else {
            listener.onFinished(false);
        }
    }

    public boolean isApplied() {
        return applied;
    }

    public void apply() {
        applied = true;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        List<Listener> ready = new ArrayList<>(pending);
        pending.clear();
        for (Listener listener : ready) {
            listener.onFinished(false);
        }
    }

    public interface Listener {
        /**
         * @param shown whether an interstitial was shown before this call
         */
        void onFinished(boolean shown);
    }
}
