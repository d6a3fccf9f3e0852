/*
 * Entry point to this app's typed Glide API. It casts Glide's request manager to GlideRequests,
 * which requires Glide to create managers of that type.
 */
package app.glide.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApp {
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
      return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
      return (GlideRequests) Glide.with(activity);
    }
}
