/*
 * Builds and shows a promotional dialog with yes and no buttons, holding either a native ad or a
 * list of other apps; yes finishes the activity. show() decides whether to show at all and builds
 * the dialog on the first call only. It then displays the dialog through showDialogDelayed,
 * waiting after it forces portrait on a landscape screen. The build methods only create the dialog
 * and store it. The gift, tint, text colour and icon fields style the views, so they take effect
 * only if set before the first build.
 */
package app.moreapps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.AppUtils;
import app.R;
import core.ads.AdManager;

import app.model.MoreApp;

import java.util.List;
import java.util.Random;

public class MoreAppsDialog implements View.OnClickListener, MoreAppsAdapter.OnMoreAppClickListener {
    public final AdManager adManager;
    public final Activity activity;
    public final List<MoreApp> apps;
    public AlertDialog dialog;
    /**
     * While true, each build picks giftIndex at random from 1 to 5, replacing any value set
     * directly.
     */
    public boolean randomGift = true;
    /**
     * -1 means no gift styling; any other value N selects drawable ma_gift_N and colour
     * ma_button_color_N.
     */
    public int giftIndex = -1;
    /**
     * Optional overrides, applied after the gift styling so they take precedence over it.
     */
    public Integer buttonTint, textColor, iconResId;
    /**
     * When set, it receives item clicks instead of the default, which opens the app by its package
     * name.
     */
    public MoreAppsAdapter.OnMoreAppClickListener listener;
    public MoreAppsAdapter adapter;
    public Handler handler;

    public MoreAppsDialog(@NonNull Activity activity) {
        this(activity, AppUtils.getMoreApps(activity));
    }

    public MoreAppsDialog(@NonNull Activity activity, @NonNull List<MoreApp> appList) {
        this.activity = activity;
        this.apps = appList;
        this.adManager = new AdManager(activity);
    }

    /**
     * Cancel listener used only when show() forced portrait; it restores landscape.
     */
    private void forceLandscape(DialogInterface dlgI) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onItemClick(MoreApp app) {
        if (listener != null) listener.onItemClick(app);
        else AppUtils.openApp(activity, app.getPackageName());
    }

    public final void showMoreAppsDialog() {
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_more_apps, null, false);
        ImageView iv = v.findViewById(R.id.iv_gift);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        MaterialButton btnYes = v.findViewById(R.id.btn_yes);
        MaterialButton btnNo = v.findViewById(R.id.btn_no);
        adapter = new MoreAppsAdapter(apps, MoreAppsDialog.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        if (giftIndex != -1) {
            int resId = activity.getResources().getIdentifier("ma_gift_" + giftIndex, "drawable",
                    activity.getPackageName());
            iv.setImageResource(resId);
            resId = activity.getResources().getIdentifier("ma_button_color_" + giftIndex, "color",
                    activity.getPackageName());
            btnYes.setBackgroundTintList(ContextCompat.getColorStateList(activity, resId));
            btnNo.setBackgroundTintList(ContextCompat.getColorStateList(activity, resId));
        }
        if (buttonTint != null) {
            btnYes.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
            btnNo.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
        }
        if (textColor != null) {
            btnYes.setTextColor(textColor);
            btnNo.setTextColor(textColor);
        }
        if (iconResId != null) iv.setImageResource(iconResId);
        // The dialog is created but not shown; showDialogDelayed displays it.
        dialog = new MaterialAlertDialogBuilder(activity).setView(v).create();
        // A transparent window lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public final void showNativeAdsDialog() {
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_native_ads, null, false);
        ViewGroup flNativeAds = v.findViewById(R.id.fl_native_ads);
        // When no native ad can be shown, this falls back to the app-list dialog, so the dialog
        // field is set either way.
        boolean showResult = adManager.showNativeAd(flNativeAds, R.layout.admob_native_ad_view,
                R.layout.startapp_native_ad_view);
        if (showResult) {
            MaterialButton btnYes = v.findViewById(R.id.btn_yes);
            MaterialButton btnNo = v.findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNo.setOnClickListener(this);
            if (giftIndex != -1) {
                int resId = activity.getResources().getIdentifier("ma_button_color_" + giftIndex, "color",
                        activity.getPackageName());
                btnYes.setBackgroundTintList(ContextCompat.getColorStateList(activity, resId));
                btnNo.setBackgroundTintList(ContextCompat.getColorStateList(activity, resId));
            }
            if (buttonTint != null) {
                btnYes.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
                btnNo.setBackgroundTintList(ColorStateList.valueOf(buttonTint));
            }
            if (textColor != null) {
                btnYes.setTextColor(textColor);
                btnNo.setTextColor(textColor);
            }
            dialog = new MaterialAlertDialogBuilder(activity).setView(v).create();
        } else {
            showMoreAppsDialog();
        }
    }

    public void cancelDialog() {
        if (dialog != null) dialog.cancel();
    }

    public void refreshAds() {
        adManager.refresh();
    }

    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    public void setRandomGift(boolean randomGift) {
        this.randomGift = randomGift;
    }

    /**
     * Returns false without showing for pro users, when more-apps is disabled, or when there are
     * no apps and no native ad. Otherwise it returns true even if the display is delayed.
     */
    public boolean show() {
        boolean isPro = AppUtils.isPro(activity);
        if (isPro || !AppUtils.isMoreAppsEnabled(activity)) return false;
        if (apps.isEmpty() && !adManager.hasNativeAd()) return false;
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // show the dialog in portrait; landscape comes back when it is cancelled
        if (isLandscape) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The dialog is built once per instance and then reused, keeping the first choice of ad or
        // list and the first gift index.
        if (dialog == null) {
            if (randomGift) giftIndex = new Random().nextInt(5) + 1;
            if (adManager.hasNativeAd()) showNativeAdsDialog();
            else showMoreAppsDialog();
        }
        // Set on every call, so a reused dialog restores landscape only when this call forced
        // portrait.
        dialog.setOnCancelListener(isLandscape ? this::forceLandscape : null);
        // Waits 1000 ms after requesting portrait; without a rotation the dialog shows at once.
        showDialogDelayed(isLandscape ? 1000 : 0);
        return true;
    }

    public final void showDialogDelayed(long delay) {
        // An already visible dialog is left as it is, so repeated calls do not stack it; the app
        // list is reshuffled before each display.
        if (dialog == null || dialog.isShowing()) return;
        if (adapter != null) adapter.refresh();
        if (delay == 0) {
            dialog.show();
        } else {
            // Created on first need with the calling thread's looper, so this must run on a thread
            // that has one, such as the main thread.
            if (handler == null) handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, delay);
        }
    }

    @Override
    public void onClick(View view) {
        // Yes dismisses, which does not fire the cancel listener, so landscape is not restored
        // before the activity finishes; any other view cancels, which does fire it.
        if (view.getId() == R.id.btn_yes) {
            dismissDialog();
            activity.finish();
        } else {
            cancelDialog();
        }
    }
}
