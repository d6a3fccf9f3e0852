package app.glide.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import g.b.a.i_2;
import g.b.a.n.l;
import g.b.a.n.p;
import g.b.a.q.g_2;

/**
 * The casts in e, g, loadUri and q require every request they receive to be a GlideRequest. This
 * class creates those only in c.
 */
public class GlideRequests extends i_2 {
    public GlideRequests(@NonNull g.b.a.c glide, @NonNull l lifecycle, @NonNull p requestTracker, @NonNull Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> c(@NonNull Class<ResourceType> resourceClass) {
        // Builds a GlideRequest directly, passing this manager and the inherited fields a and b.
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<Bitmap> e() {
        return (GlideRequest<Bitmap>) super.e();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<Drawable> g() {
        return (GlideRequest<Drawable>) super.g();
    }

    /**
     * Named wrapper over p. A null Uri is passed through unchanged.
     */
    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadUri(@Nullable Uri model) {
        return (GlideRequest<Drawable>) super.p(model);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<Drawable> q(@Nullable String string) {
        return (GlideRequest<Drawable>) super.q(string);
    }

    /**
     * Plain options are copied into a new GlideOptions first, so super.v only ever receives a
     * GlideOptions.
     */
    @Override
    public void v(@NonNull g_2 requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.v(requestOptions);
        } else {
            super.v(new GlideOptions().a(requestOptions));
        }
    }
}
