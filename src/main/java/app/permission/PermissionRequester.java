/*
 * Requests Android runtime permissions and, if any stay denied, offers to open the app's details
 * settings. requestPermissions() asks only for the missing ones and stores the full requested set
 * in pendingPermissions. The host must forward its permission-result and activity-result request
 * codes to the two result methods, which recheck that stored set. Every outcome goes to the single
 * callback field, which each request may replace. Whether the host is an activity or a fragment
 * decides which request and launch calls are made.
 */
package app.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionRequester {
    /**
     * These request codes let the two result methods recognise results meant for this class and
     * ignore the rest.
     */
    private final static int REQUEST_PERMISSIONS_CODE = 6666;
    private final static int REQUEST_APP_SETTINGS_CODE = 5555;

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
     * When true, the denial dialog gets a Cancel button; otherwise it can only be left through OK,
     * since it is not cancelable.
     */
    public boolean showCancel;
    /**
     * Title and message replace the default denial dialog texts when non-null.
     */
    public String title;
    public String message;

    public PermissionRequester(@NonNull Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports onSettingsOpened before launching the settings screen; if no activity handles the
     * intent, the error is only logged and no further callback follows.
     */
    private void openAppSettings(DialogInterface d, int w) {
        callback.onSettingsOpened();
        try {
            if (activity != null) {
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())), REQUEST_APP_SETTINGS_CODE);
            } else {
                fragment.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + fragment.getActivity().getPackageName())), REQUEST_APP_SETTINGS_CODE);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only through the Cancel button's dialog.cancel(), because the dialog is built with
     * setCancelable(false).
     */
    private void onCancel(DialogInterface dialogInterface) {
        callback.onDenied();
    }

    /**
     * Resolves the host activity, whether this was built on an activity or a fragment.
     */
    public final Activity getActivity() {
        return activity == null ? fragment.getActivity() : activity;
    }

    /**
     * Must be called from Activity#onActivityResult method
     */
    public boolean onSettingsResult(int requestCode) {
        // pendingPermissions holds everything passed to the latest request that was not granted
        // at once, so every one of them must be granted.
        if (requestCode == REQUEST_APP_SETTINGS_CODE) {
            // Recalculate denied permissions
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : pendingPermissions) {
                if (!hasPermission(getActivity(), permission)) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.isEmpty()) {
                callback.onGranted();
            } else {
                // Still-denied permissions are asked for again at runtime; that result comes back
                // through onRequestPermissionsResult, which may show the settings dialog again.
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]),
                            REQUEST_PERMISSIONS_CODE);
                } else {
                    fragment.requestPermissions(deniedPermissions.toArray(new String[0]),
                            REQUEST_PERMISSIONS_CODE);
                }
            }
            // True tells the caller the code belonged to this requester, so it need not handle it
            // further.
            return true;
        }
        return false;
    }

    /**
     * Must be called from Activity#onRequestPermissionsResult method
     */
    public boolean onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            // Recalculate denied permissions
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : pendingPermissions) {
                if (!hasPermission(getActivity(), permission)) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.isEmpty()) {
                callback.onGranted();
            } else {
                // Some permissions are still denied: offer to grant them from the app settings
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(title == null ? getActivity().getString(PermissionStrings.warning) : title)
                        .setMessage(message == null ? getActivity().getString(PermissionStrings.permissions_deny_message) : message)
                        .setPositiveButton(PermissionStrings.ok, this::openAppSettings)
                        .setCancelable(false)
                        .setOnCancelListener(this::onCancel);
                if (showCancel) {
                    builder.setNegativeButton(PermissionStrings.cancel, (dialog, which) -> dialog.cancel());
                }
                builder.show();
            }
            return true;
        }
        return false;
    }

    /**
     * A null callback keeps the previous one. Example: asking for CAMERA and RECORD_AUDIO with
     * CAMERA already granted requests only RECORD_AUDIO, yet both names go into
     * pendingPermissions.
     */
    public void requestPermissions(PermissionCallback callback, @NonNull String... permissions) {
        if (callback != null) {
            this.callback = callback;
        }
        // Check needed permissions and heading to request
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(getActivity(), permission))
                deniedPermissions.add(permission);
        }
        // When nothing is missing, onGranted fires at once and pendingPermissions is left as it
        // was.
        if (deniedPermissions.isEmpty()) {
            // All permissions are already granted
            this.callback.onGranted();
        } else {
            // All requested permissions are added here, not just the denied ones. An earlier
            // request's permissions are dropped, so only this request decides the result.
            pendingPermissions.clear();
            Collections.addAll(pendingPermissions, permissions);
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]),
                        REQUEST_PERMISSIONS_CODE);
            } else {
                fragment.requestPermissions(deniedPermissions.toArray(new String[0]),
                        REQUEST_PERMISSIONS_CODE);
            }
        }
    }
}
