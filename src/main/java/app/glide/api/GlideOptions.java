package app.glide.api;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import g.b.a.m.i_2;
import g.b.a.m.k.h_2;
import g.b.a.q.g_2;

/**
 * Each override calls the superclass and casts the result to GlideOptions, so chained calls keep
 * this type. A cast throws ClassCastException if the superclass returns some other options class.
 */
public final class GlideOptions extends g_2 implements Cloneable {
    @Override
    @NonNull
    @CheckResult
    public GlideOptions U() {
        return (GlideOptions) super.U();
    }


    @Override
    @NonNull
    @CheckResult
    public GlideOptions Y(int width, int height) {
        return (GlideOptions) super.Y(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions Z(@DrawableRes int resourceId) {
        return (GlideOptions) super.Z(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions a0(@NonNull Priority priority) {
        return (GlideOptions) super.a0(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions e0(@NonNull g.b.a.m.e<Y> option, @NonNull Y value) {
        return (GlideOptions) super.e0(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions f0(@NonNull g.b.a.m.c key) {
        return (GlideOptions) super.f0(key);
    }

    /**
     * FloatRange is only a lint hint. Values outside 0 to 1 are not rejected here.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions g0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideOptions) super.g0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions h0(boolean flag) {
        return (GlideOptions) super.h0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions i0(@NonNull i_2<Bitmap> transformation) {
        return (GlideOptions) super.i0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions m0(boolean flag) {
        return (GlideOptions) super.m0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions a(@NonNull g.b.a.q.a<?> requestOptions) {
        return (GlideOptions) super.a(requestOptions);
    }

    @Override
    @NonNull
    public GlideOptions b() {
        return (GlideOptions) super.b();
    }

    /**
     * The cast requires the superclass copy to keep the GlideOptions runtime class.
     */
    @Override
    @CheckResult
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions e(@NonNull Class<?> resourceClass) {
        return (GlideOptions) super.e(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions f(@NonNull h_2 diskCacheStrategy) {
        return (GlideOptions) super.f(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions g(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.g(downsampleStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions h(@DrawableRes int resourceId) {
        return (GlideOptions) super.h(resourceId);
    }

    /**
     * Unlike its neighbours, this returns this instead of casting the super result, so the caller
     * always gets the same instance back.
     */
    @Override
    @NonNull
    public GlideOptions R() {
        super.R();
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions S() {
        return (GlideOptions) super.S();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions T() {
        return (GlideOptions) super.T();
    }
}
