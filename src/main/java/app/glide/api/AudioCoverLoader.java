/*
 * Glide model loader for media-store audio URIs. handles accepts only such URIs. buildLoadData
 * keys the result by the URI and hands the fetching to an AudioCoverFetcher. Factory supplies
 * instances to Glide.
 */
package app.glide.api;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class AudioCoverLoader implements ModelLoader<Uri, InputStream> {
    @Override
    @Nullable
    public LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        // The key is the URI alone, so width and height affect neither the cache key nor the
        // fetch.
        return new LoadData<>(new ObjectKey(uri), new AudioCoverFetcher(uri));
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return isMediaAudioUri(uri);
    }

    public final boolean isMediaAudioUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && (MediaStore.AUTHORITY.equals(uri.getAuthority())
                && uri.getPathSegments().contains("audio"));
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new AudioCoverLoader();
        }

        /**
         * Nothing is held, so there is nothing to release.
         */
        @Override
        public void teardown() {
            // Nothing is held between builds.
        }
    }
}
