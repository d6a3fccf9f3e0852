/*
 * Supplies Glide with the picture embedded in an audio file. It opens the URI through
 * MediaMetadataRetriever, reads the embedded picture bytes and passes them to Glide as an
 * in-memory stream. AudioCoverLoader creates one of these for each request it handles.
 */
package app.glide.api;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.ralroza.musicplayer.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class AudioCoverFetcher implements DataFetcher<InputStream> {
    public final Uri uri;

    public AudioCoverFetcher(Uri uri) {
        this.uri = uri;
    }

    /**
     * Runs synchronously on the calling thread. A file without an embedded picture is reported as
     * a failed load. SneakyThrows lets checked exceptions escape without a throws clause.
     */
    @Override
    @SneakyThrows
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(MainApplication.getAppContext(), uri);
            byte[] cover = mmr.getEmbeddedPicture();
            if (cover != null) {
                callback.onDataReady(new ByteArrayInputStream(cover));
            } else {
                callback.onLoadFailed(new FileNotFoundException("No embedded picture in " + uri));
            }
        } finally {
            // Runs even when setDataSource throws, so the retriever's native resources are freed
            // on every path.
            mmr.release();
        }
    }

    /**
     * The stream wraps a byte array and holds nothing that needs releasing.
     */
    @Override
    public void cleanup() {
        // no-op
    }

    /**
     * loadData finishes before returning, so there is no pending work to stop.
     */
    @Override
    public void cancel() {
        // no-op
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Tells Glide the bytes came from the device rather than a remote source.
        return DataSource.LOCAL;
    }
}
