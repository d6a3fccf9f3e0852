package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.io.File;

import app.permission.PermissionRequester;

/**
 * File writes below Android Q, where a file is changed through its path under the storage
 * permission.
 */
public final class StorageUtils {
    public static void requestWriteAccess(Activity activity, String path, StorageAccessCallback callback) {
        if (PermissionRequester.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && new File(path).canWrite()) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }
}
