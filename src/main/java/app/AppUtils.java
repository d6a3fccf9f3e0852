package app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.RawRes;

import com.google.gson.reflect.TypeToken;
import com.ralroza.musicplayer.MainApplication;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;

import app.core.music.loader.PreferenceUtils;
import app.model.AdsConfig;
import app.model.MoreApp;

/**
 * The app's own switches: whether the pro version was bought (the preference
 * "is_pro_version_purchased"), from which dates each kind of ad and the more-apps dialog may show
 * (res/raw/ads_config.json) and the maker's other apps (res/raw/more_apps.json).
 */
public class AppUtils {
    public static final String PRO_KEY = "is_pro_version_purchased";
    public static AppUtils instance;
    public final AdsConfig adsConfig;

    public AppUtils(Context context) {
        adsConfig = readRaw(context, R.raw.ads_config, AdsConfig.class);
    }

    /**
     * Reads the configuration once, ahead of the first screen that needs it.
     */
    public static void prepare(Context context) {
        getInstance(context);
    }

    public static synchronized AppUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtils(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isBannerEnabled() {
        return adsConfig.isAdsDatePassed();
    }

    public boolean isInterstitialEnabled() {
        return adsConfig.isOtherDatePassed();
    }

    public boolean isNativeEnabled() {
        return adsConfig.isOtherDatePassed();
    }

    public static boolean isPro(Context context) {
        return PreferenceUtils.getBoolean(PRO_KEY, false);
    }

    /**
     * Lists listening through PreferenceUtils hear the change and add or drop their ad rows.
     */
    public static void setPro(Context context, boolean pro) {
        PreferenceUtils.putBoolean(PRO_KEY, pro);
    }

    public static boolean isMoreAppsEnabled(Context context) {
        return getInstance(context).adsConfig.isMoreAppsDatePassed();
    }

    public static List<MoreApp> getMoreApps(Context context) {
        return readRaw(context, R.raw.more_apps, new TypeToken<List<MoreApp>>() {
        }.getType());
    }

    /**
     * Opens the installed app, or its store page: the market: link first, the web page when no
     * app handles that.
     */
    public static void openApp(Activity activity, String packageName) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            activity.startActivity(launch != null ? launch
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static <T> T readRaw(Context context, @RawRes int resId, Type type) {
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(resId))) {
            return MainApplication.getGson().fromJson(reader, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
