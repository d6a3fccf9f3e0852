/*
 * Groups the device's music files by folder in the background and delivers one Folder per
 * directory to a callback. doInBackground counts music rows per folder key in a HashMap. It then
 * calls findFolderSongUris for each key to get up to two sample song Uris. On API 29 and above the
 * key is MediaStore's RELATIVE_PATH; below that it is the parent directory of the DATA file path,
 * and rows whose file no longer exists are ignored.
 */
package app.music.loader;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import app.music.callback.ResultCallback;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.model.Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderLoader extends AsyncTask<Void, Void, List<Folder>> {
    public final ResultCallback<List<Folder>> callback;

    public FolderLoader(ResultCallback<List<Folder>> cb) {
        callback = cb;
    }

    @Override
    public List<Folder> doInBackground(Void... voids) {
        final List<Folder> folders = new ArrayList<>();
        // Maps each folder key to the number of music rows counted in it.
        final Map<String, Integer> map = new HashMap<>();
        Cursor cursor = null;
        // RELATIVE_PATH exists only from API 29; older versions fall back to the absolute DATA
        // path.
        final String pathKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA;
        try {
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{pathKey},
                    MediaStore.Audio.Media.IS_MUSIC + "=1",
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    final int pathIndex = cursor.getColumnIndex(pathKey);
                    String path;
                    while (cursor.moveToNext()) {
                        // Returns the list while it is still empty, since folders are built only
                        // after the loop; a cancelled task skips onPostExecute anyway.
                        if (isCancelled()) return folders;
                        path = cursor.getString(pathIndex);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            final Integer count = map.get(path);
                            // A new key starts from 0 and each row adds one, e.g. three rows with
                            // the same relative path give 3.
                            map.put(path, (count == null ? 0 : count) + 1);
                        } else {
                            final File file = new File(path);
                            if (file.exists()) {
                                // Strips the file name, e.g. /storage/emulated/0/Music/a.mp3
                                // becomes /storage/emulated/0/Music.
                                path = path.substring(0, path.lastIndexOf("/"));
                                final Integer count = map.get(path);
                                map.put(path, (count == null ? 0 : count) + 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // HashMap iteration order is unspecified, so folders come out in no fixed order.
        for (String key : map.keySet()) {
            folders.add(new Folder(key, findFolderSongUris(key), map.get(key)));
        }
        return folders;
    }

    /**
     * Returns at most two Uris of music rows whose path starts with folderPath. The array is empty when
     * none are found or the query fails.
     */
    public final Uri[] findFolderSongUris(String folderPath) {
        final List<Uri> uris = new ArrayList<>();
        Cursor cursor = null;
        final String pathKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA;
        try {
            // The LIKE pattern matches any path starting with folderPath, so subfolders count too,
            // e.g. Music/ also matches Music/Rock/.
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            pathKey
                    }, MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        pathKey + " like ?",
                    new String[]{folderPath + "%"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    final int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    final int pathIndex = cursor.getColumnIndex(pathKey);
                    int songId;
                    String data;
                    // The loop ends as soon as two Uris are collected or the rows run out.
                    while (uris.size() < 2 && cursor.moveToNext()) {
                        // On cancel the Uris found so far are returned.
                        if (isCancelled()) return uris.toArray(new Uri[0]);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            data = cursor.getString(pathIndex);
                            final File file = new File(data);
                            // Below API 29, rows whose file is missing on disk are skipped without
                            // using up one of the two slots.
                            if (file.exists())
                                songId = cursor.getInt(idIndex);
                            else
                                continue;
                        } else {
                            songId = cursor.getInt(idIndex);
                        }
                        uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uris.toArray(new Uri[0]);
    }

    @Override
    public void onPostExecute(List<Folder> folders) {
        // Passes an empty list in place of null; nothing is delivered without a callback.
        if (callback != null)
            callback.onResult(folders != null ? folders : new ArrayList<Folder>());
    }
}
