/*
 * Gathers the string resource ids used by the permission dialogs under short names, visible only
 * inside the permission package.
 */
package app.permission;

import com.ralroza.musicplayer.R;

/**
 * The texts the permission dialogs show.
 */
final class PermissionStrings {
    static final int warning = R.string.warning;
    static final int permissions_deny_message = R.string.permissions_deny_message;
    static final int ok = R.string.ok;
    static final int cancel = R.string.cancel;
}
