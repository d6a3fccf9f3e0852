/*
 * Result hooks for a permission request: granted, denied, or settings opened.
 */
package app.permission;

public interface PermissionCallback {
    void onGranted();

    void onDenied();

    void onSettingsOpened();
}
