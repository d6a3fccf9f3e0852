/*
 * The result of a storage write check: StorageUtils.requestWriteAccess calls exactly one of these
 * per request.
 */
package app.storage;

public interface StorageAccessCallback {
    void onGranted();

    void onDenied();
}
