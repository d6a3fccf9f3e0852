/*
 * A Gson-mapped entry for one promoted app, giving its name, package name and icon URL; the
 * more-apps list reads it through the getters.
 */
package app.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class MoreApp {
    @SerializedName("appName")
    public String appName;
    @SerializedName("packageName")
    public String packageName;
    @SerializedName("iconUrl")
    public String iconUrl;

    public String getAppName() {
        return appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    @NonNull
    @Override
    public String toString() {
        // Each field is quoted, so a missing value prints as 'null'.
        return "MoreApp{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                '}';
    }
}
