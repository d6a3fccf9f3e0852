// Stand-in for the maker's ad loader (ad services are not rebuilt here). A list ad is ready at
// once and binds a plain placeholder layout into its row; there is never a native ad, so the
// more-apps dialog shows its app list instead.
package core.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

public class AdManager {
    public final Context context;
    public boolean released;

    /**
     * A holder for a native ad.
     */
    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Loads one list ad and reports it ready to the callback, unless released first.
     */
    public AdManager(Context context, ShuffleCallback callback) {
        this(context);
        callback.onStart();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!released) callback.onShuffleReady(this);
        });
    }

    public void bindAd(ViewGroup container, @LayoutRes int admobLayout, @LayoutRes int startappLayout) {
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(admobLayout, container, true);
    }

    public void release() {
        released = true;
    }

    public boolean hasNativeAd() {
        return false;
    }

    public boolean showNativeAd(ViewGroup container, @LayoutRes int admobLayout, @LayoutRes int startappLayout) {
        return false;
    }

    public void refresh() {
    }

    public interface ShuffleCallback {
        void onStart();

        void onShuffleReady(AdManager ad);

        void onFinish(AdManager ad);
    }
}
