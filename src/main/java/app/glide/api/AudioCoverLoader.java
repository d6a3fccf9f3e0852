package app.glide.api;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import g.b.a.m.l.n;
import g.b.a.m.l.o;
import g.b.a.m.l.r;

import java.io.InputStream;

public class AudioCoverLoader implements n<Uri, InputStream> {
    @Override
    @Nullable
    public n.a<InputStream> b(@NonNull Uri uri, int width, int height, @NonNull g.b.a.m.f options) {
        // width, height and options are unused, so every requested size of one URI gets the same
        // fetcher.
        return new n.a<>(new g.b.a.r.b(uri), new AudioCoverFetcher(uri));
    }

    @Override
    public boolean a(@NonNull Uri uri) {
        return isMediaAudioUri(uri);
    }

    /**
     * A match needs a content scheme, the MediaStore authority, and a path segment exactly equal
     * to "audio". A segment such as "audiobooks" does not match.
     */
    public final boolean isMediaAudioUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && (MediaStore.AUTHORITY.equals(uri.getAuthority())
                && uri.getPathSegments().contains("audio"));
    }

    public static class Factory implements o<Uri, InputStream> {
        @NonNull
        @Override
        public n<Uri, InputStream> b(@NonNull r multiFactory) {
            return new AudioCoverLoader();
        }
    }
}
