package app.glide.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import g.b.a.h_2;
import g.b.a.i_2;

/**
 * Each override forwards to the superclass and casts to GlideRequest, so chained calls keep the
 * concrete type and its extra methods, such as overrideSize. The casts throw if the superclass
 * returns a different request class.
 */
public class GlideRequest<TranscodeType> extends h_2<TranscodeType> implements Cloneable {
    public GlideRequest(@NonNull g.b.a.c glide, @NonNull i_2 requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * A null listener is passed straight through to the superclass.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> n0(@Nullable g.b.a.q.f<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.n0(requestListener);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull g.b.a.q.a<?> requestOptions) {
        return (GlideRequest<TranscodeType>) super.a(requestOptions);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> c() {
        return (GlideRequest<TranscodeType>) super.c();
    }

    /**
     * The cast requires the superclass copy to keep the GlideRequest runtime class.
     */
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> e(@NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.e(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> f(@NonNull g.b.a.m.k.h_2 strategy) {
        return (GlideRequest<TranscodeType>) super.f(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> g(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.g(downsampleStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> h(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.h(resourceId);
    }

    /**
     * The model may be null. It is forwarded unchanged, and this class adds no null handling.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> A0(@Nullable Uri resourceUri) {
        return (GlideRequest<TranscodeType>) super.A0(resourceUri);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> B0(@Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.B0(model);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> C0(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.C0(string);
    }

    /**
     * Returns this instead of casting the super result, so the caller always keeps the same
     * instance.
     */
    @Override
    @NonNull
    public GlideRequest<TranscodeType> R() {
        super.R();
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> S() {
        return (GlideRequest<TranscodeType>) super.S();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> T() {
        return (GlideRequest<TranscodeType>) super.T();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> U() {
        return (GlideRequest<TranscodeType>) super.U();
    }


    /**
     * This is not an override. It is a named method that forwards to X, and its cast keeps the
     * chain typed.
     */
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> overrideSize(int size) {
        return (GlideRequest<TranscodeType>) super.X(size);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> Y(int width, int height) {
        return (GlideRequest<TranscodeType>) super.Y(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> Z(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.Z(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> a0(@NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.a0(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> GlideRequest<TranscodeType> e0(@NonNull g.b.a.m.e<Y> option, @NonNull Y value) {
        return (GlideRequest<TranscodeType>) super.e0(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> f0(@NonNull g.b.a.m.c key) {
        return (GlideRequest<TranscodeType>) super.f0(key);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> g0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.g0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> h0(boolean flag) {
        return (GlideRequest<TranscodeType>) super.h0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> i0(@NonNull g.b.a.m.i_2<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.i0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> m0(boolean flag) {
        return (GlideRequest<TranscodeType>) super.m0(flag);
    }
}
