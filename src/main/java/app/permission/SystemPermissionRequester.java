/*
 * Handles the two permissions that are granted from system settings screens, drawing over other
 * apps and changing system settings, by opening each screen in turn. requestPermissions() merges
 * new names into pendingPermissions, opens the first settings screen still needed and returns. The
 * host forwards onActivityResult, which reruns the same list so the next step runs. Each
 * permission found granted is removed from the list, and the callback finally gets onGranted if
 * the list is empty or onDenied otherwise. The unsupported flags make a permission count as
 * granted once its settings screen cannot be opened.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SystemPermissionRequester {
    /**
     * These request codes tell onActivityResult which settings screen just returned.
     */
    private final static int REQUEST_OVERLAY_PERMISSION_CODE = 3333;
    private final static int REQUEST_WRITE_PERMISSION_CODE = 4444;

    @Nullable
    public final Activity activity;
    @Nullable
    public final Fragment fragment;

    @NonNull
    public PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
        }

        @Override
        public void onSettingsOpened() {
        }
    };

    // Permissions needed to be granted for enter callback.onGranted()
    public final List<String> pendingPermissions = new ArrayList<>();

    /**
     * Set when no activity handles the settings intent; the can* checks then return true, so the
     * flow moves on instead of reopening the screen.
     */
    public boolean overlayUnsupported;
    public boolean writeSettingsUnsupported;

    /**
     * When true, a screen that returns without the permission shows a warning dialog before trying
     * again; when false, the list is rerun at once.
     */
    public boolean showRationale;
    public String message;
    public String title;

    public SystemPermissionRequester(@NonNull Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    /**
     * Rerunning pendingPermissions starts again with the first settings permission still in it.
     */
    private void onWriteRationaleAccepted(DialogInterface dialogInterface, int i) {
        requestPermissionList(callback, pendingPermissions);
    }

    /**
     * Reached when the warning dialog is cancelled, ending the request with onDenied.
     */
    private void onWriteRationaleCancelled(DialogInterface dialogInterface) {
        callback.onDenied();
    }

    private void onOverlayRationaleAccepted(DialogInterface dialogInterface, int i) {
        requestPermissionList(callback, pendingPermissions);
    }

    private void onOverlayRationaleCancelled(DialogInterface dialogInterface) {
        callback.onDenied();
    }

    public final Activity getActivity() {
        return activity == null ? fragment.getActivity() : activity;
    }

    public final boolean canDrawOverlays() {
        // Below API 23 the platform check is skipped and this returns true; the unsupported flag
        // also makes it pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity()) || overlayUnsupported;
    }

    public final boolean canWriteSettings() {
        // Same rule as canDrawOverlays, using Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getActivity()) || writeSettingsUnsupported;
    }

    /**
     * Must be called from Activity#onActivityResult method
     */
    public boolean onActivityResult(int requestCode) {
        switch (requestCode) {
            case REQUEST_OVERLAY_PERMISSION_CODE:
                if (showRationale) {
                    if (canDrawOverlays()) {
                        // Granted now, so the rerun removes it from the list and moves on to the
                        // next step.
                        requestPermissionList(callback, pendingPermissions);
                    } else {
                        // Show warning
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(title == null ? getActivity().getString(PermissionStrings.warning) : title)
                                .setMessage(message == null ? getActivity().getString(PermissionStrings.permissions_deny_message) : message)
                                .setPositiveButton(PermissionStrings.ok, this::onOverlayRationaleAccepted)
                                .setNegativeButton(PermissionStrings.cancel, null)
                                .setOnCancelListener(this::onOverlayRationaleCancelled)
                                .show();
                    }
                } else {
                     // Without a rationale the list is rerun as is, so a permission still off
                     // reopens its settings screen.
                     requestPermissionList(callback, pendingPermissions);
                }
                break;
            case REQUEST_WRITE_PERMISSION_CODE:
                if (showRationale) {
                    if (canWriteSettings()) {
                        requestPermissionList(callback, pendingPermissions);
                    } else {
                        // Show warning
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(title == null ? getActivity().getString(PermissionStrings.warning) : title)
                                .setMessage(message == null ? getActivity().getString(PermissionStrings.permissions_deny_message) : message)
                                .setPositiveButton(PermissionStrings.ok, this::onWriteRationaleAccepted)
                                .setNegativeButton(PermissionStrings.cancel, null)
                                .setOnCancelListener(this::onWriteRationaleCancelled)
                                .show();
                    }
                } else {
                    requestPermissionList(callback, pendingPermissions);
                }
                break;
            // Codes this class did not issue return false, so the host can handle them.
            default:
                return false;
        }
        return true;
    }

    public final void requestPermissionList(PermissionCallback callback, List<String> permList) {
        // When pendingPermissions itself is passed, its names are copied to an array first and
        // each is already present, so the list does not grow.
        requestPermissions(callback, permList.toArray(new String[0]));
    }

    public void requestPermissions(PermissionCallback callback, String... permissions) {
        if (callback != null) {
            this.callback = callback;
        }
        // Get all needed permission
        for (String permission : permissions) {
            // contains() keeps each name once, so repeated requests and reruns add no duplicate
            // entries.
            if (!pendingPermissions.contains(permission)) pendingPermissions.add(permission);
        }
// Show overlay permission settings
        if (pendingPermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            if (!canDrawOverlays()) {
                try {
                    // onSettingsOpened is reported before each launch of a settings screen.
                    this.callback.onSettingsOpened();
                    if (activity != null) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY_PERMISSION_CODE);
                    } else {
                        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + fragment.getActivity().getPackageName())), REQUEST_OVERLAY_PERMISSION_CODE);
                    }
                } catch (ActivityNotFoundException e) {
                    // Marking it unsupported makes canDrawOverlays() true, so the rerun through
                    // onActivityResult drops the permission and continues.
                    overlayUnsupported = true;
                    onActivityResult(REQUEST_OVERLAY_PERMISSION_CODE);
                }
                // Returns while the settings screen is open; the flow resumes only from
                // onActivityResult.
                return;
            } else {
                // Already granted, so it is dropped and the write-settings step runs next.
                pendingPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
        }
// Show write permission settings
        if (pendingPermissions.contains(Manifest.permission.WRITE_SETTINGS)) {
            if (!canWriteSettings()) {
                try {
                    this.callback.onSettingsOpened();
                    if (activity != null) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())), REQUEST_WRITE_PERMISSION_CODE);
                    } else {
                        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + fragment.getActivity().getPackageName())), REQUEST_WRITE_PERMISSION_CODE);
                    }
                } catch (ActivityNotFoundException e) {
                    // As in the overlay case, the flag lets the rerun treat the permission as
                    // granted.
                    writeSettingsUnsupported = true;
                    onActivityResult(REQUEST_WRITE_PERMISSION_CODE);
                }
                return;
            } else {
                pendingPermissions.remove(Manifest.permission.WRITE_SETTINGS);
            }
        }
// Check needed permissions and heading to request
        if (pendingPermissions.isEmpty()) {
            // All permissions are already granted
            this.callback.onGranted();
        } else {
            // Only the two settings permissions are granted here, so any other one left is denied.
            this.callback.onDenied();
        }
    }

    public void setShowRationale(boolean showRationale) {
        this.showRationale = showRationale;
    }

    /**
     * Resolves the string resource at once through the host activity.
     */
    public void setMessageResource(@StringRes int resId) {
        setMessage(getActivity().getString(resId));
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
