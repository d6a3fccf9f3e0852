/*
 * Shows a rate-the-app dialog with three buttons and sends the user to the store listing or to the
 * feedback screen. show() returns false without showing anything once the show_rate preference is
 * off or no network is connected. Otherwise it builds the dialog on the first call from the public
 * appearance fields and reuses it afterwards. In landscape it locks the activity to portrait and
 * restores the saved orientation if the dialog is cancelled. Any button press dismisses the dialog
 * and finishes the activity, and the good and not-good buttons also turn show_rate off.
 */
package app.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.musicplayer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * App Default Rate Dialog
 */

public class RateDialog implements View.OnClickListener {
    public final Activity activity;
    /**
     * Built on the first show() and reused; changes to the appearance fields have no effect once
     * it exists.
     */
    public AlertDialog dialog;

    public Drawable backgroundDrawable;
    public Drawable iconDrawable;
    public String title;
    public String message;

    public Integer iconTint;
    public Integer titleColor;
    public Integer messageColor;
    public Integer buttonTint;
    public Integer buttonTextColor;
    /**
     * These visibility values, such as View.VISIBLE or View.GONE, are applied to the icon and the
     * three buttons.
     */
    public int iconVisibility = View.VISIBLE;
    public int goodVisibility = View.VISIBLE;
    public int notGoodVisibility = View.VISIBLE;
    public int remindVisibility = View.VISIBLE;

    public boolean cancelOnTouchOutside = true;
    public boolean cancelable = true;
    /**
     * Listeners are attached when the dialog is built, and the cancel listener is set again on
     * every show().
     */
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnKeyListener keyListener;
    public DialogInterface.OnShowListener showListener;
    /**
     * The orientation the activity asked for before show() locked it to portrait.
     */
    public int requestedOrientation;

    public RateDialog(Activity activity) {
        this.activity = activity;
        title = activity.getString(R.string.rate_app);
        message = activity.getString(R.string.rate_msg);
    }

    /**
     * Forwards to cancelListener after restoring, so a caller's cancel handling still runs in
     * landscape.
     */
    private void onCancel(DialogInterface di) {
        // Restore the orientation that was locked to portrait
        activity.setRequestedOrientation(requestedOrientation);
        if (cancelListener != null) {
            cancelListener.onCancel(di);
        }
    }

    /**
     * Counts only a connected active network; a missing ConnectivityManager counts as offline.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public RateDialog setButtonTint(@ColorInt int color) {
        this.buttonTint = color;
        return this;
    }

    public RateDialog setIconTint(@ColorInt int color) {
        this.iconTint = color;
        return this;
    }

    /**
     * @return true if one of default rate dialog displayed
     */
    public boolean show() {
        // Defaults to true, so the dialog can show until a good or not-good click stores false.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rate", true))
            return false;
// Check network
        if (!isNetworkAvailable()) return false;
// Check orientation
        boolean isLandscape = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // The orientation is saved only in landscape; in portrait requestedOrientation keeps its
        // last value and onCancel is not attached.
        if (isLandscape) {
            requestedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (dialog == null) {
            // show() on the builder creates and displays the dialog, so its layout views can be
            // looked up right after.
            dialog = new MaterialAlertDialogBuilder(activity)
                    .setCancelable(cancelable)
                    .setView(R.layout.dialog_rate)
                    .show();
            if (backgroundDrawable != null) {
                dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
            }
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }
            ImageView icon = dialog.findViewById(R.id.rd_icon);
            TextView titleView = dialog.findViewById(R.id.rd_title);
            TextView messageView = dialog.findViewById(R.id.rd_msg);
            MaterialButton btnGood = dialog.findViewById(R.id.rd_btn_good);
            MaterialButton btnNotGood = dialog.findViewById(R.id.rd_btn_not_good);
            MaterialButton btnRemindLater = dialog.findViewById(R.id.rd_btn_remind_later);
// Customize views
            //noinspection ConstantConditions
            icon.setVisibility(iconVisibility);
            if (iconDrawable != null) {
                icon.setImageDrawable(iconDrawable);
            }
            if (iconTint != null) {
                icon.setColorFilter(iconTint);
            }
            titleView.setText(title);
            if (titleColor != null) {
                titleView.setTextColor(titleColor);
            }
            messageView.setText(message);
            if (messageColor != null) {
                messageView.setTextColor(messageColor);
            }
            btnGood.setVisibility(goodVisibility);
            btnNotGood.setVisibility(notGoodVisibility);
            btnRemindLater.setVisibility(remindVisibility);
            // All three buttons share this class's onClick, which tells them apart by view id.
            btnGood.setOnClickListener(this);
            btnNotGood.setOnClickListener(this);
            btnRemindLater.setOnClickListener(this);
            // The same tint and text color go to all three buttons; null fields keep the layout's
            // styling.
            if (buttonTint != null) {
                btnGood.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
                btnNotGood.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
                btnRemindLater.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
            }
            if (buttonTextColor != null) {
                btnGood.setTextColor(buttonTextColor);
                btnNotGood.setTextColor(buttonTextColor);
                btnRemindLater.setTextColor(buttonTextColor);
            }
        } else {
            // A reused dialog is shown as it was last configured.
            dialog.show();
        }
        // Restore the orientation on cancel if it was locked
        dialog.setOnCancelListener(isLandscape ? this::onCancel : cancelListener);
        // Before returning, the cancel listener was replaced for this show(): in landscape
        // onCancel restores the orientation and forwards, and in portrait cancelListener is used
        // directly, even when null.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Not good stops future prompts and opens the feedback screen.
        if (id == R.id.rd_btn_not_good) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_rate", false).apply();
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        } else if (id == R.id.rd_btn_good) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_rate", false).apply();
            // Get to Google Play
            try {
                activity
                        .startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                try {
                    activity
                            .startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + activity.getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
// Dismiss dialog
        dialog.dismiss();
        // This runs for every button, including remind later, which leaves show_rate on so the
        // prompt can appear on a later show().
        activity.finish();
    }
}
