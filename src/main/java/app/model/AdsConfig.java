/*
 * Holds three date strings that Gson maps from the given JSON names, and reports whether each one
 * lies before the current moment.
 */
package app.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdsConfig {
    @SerializedName("dateShowAds")
    public String dateShowAds;
    @SerializedName("dateShowMoreApps")
    public String dateShowMoreApps;
    @SerializedName("dateShowOther")
    public String dateShowOther;

    public AdsConfig(String dateShowAds, String dateShowMoreApps, String dateShowOther) {
        this.dateShowAds = dateShowAds;
        this.dateShowMoreApps = dateShowMoreApps;
        this.dateShowOther = dateShowOther;
    }

    /**
     * The string is parsed as day, two-digit month and four-digit year, which gives midnight local
     * time, so today's date counts as passed for the whole of that day. A null or unparseable
     * string also counts as passed.
     */
    public boolean isDatePassed(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        Date today = new Date();
        try {
            return sdf.parse(date).before(today);
        } catch (Exception ignore) {
        }
        return true;
    }

    public boolean isAdsDatePassed() {
        return isDatePassed(dateShowAds);
    }

    public boolean isMoreAppsDatePassed() {
        return isDatePassed(dateShowMoreApps);
    }

    public boolean isOtherDatePassed() {
        return isDatePassed(dateShowOther);
    }

    @NonNull
    @Override
    public String toString() {
        return "AdsConfig{" +
                "dateShowAds='" + dateShowAds + '\'' +
                ", dateShowMoreApps=" + dateShowMoreApps +
                ", dateShowOther=" + dateShowOther +
                '}';
    }
}
