/*
 * Reads the running app's version name, version code and display label from the PackageManager
 * into an immutable holder. The private constructor makes from the only way to build one. A lookup
 * miss for the app's own package comes out as an unchecked IllegalStateException, so callers never
 * handle a checked exception.
 */
package app.core.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** This app's version name, version code and label, read from the PackageManager. */
public class AppInfo {
    public final String versionName;
    public final int versionCode;
    public final String appName;

    private AppInfo(String versionName, int versionCode, String appName) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.appName = appName;
    }

    /**
     * versionCode is deprecated in PackageInfo, which is why the warning is suppressed. Flags 0
     * ask for no extra sections of package data.
     */
    @SuppressWarnings("deprecation")
    public static AppInfo from(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // getApplicationLabel returns a CharSequence, and String.valueOf turns it into a plain
            // String.
            return new AppInfo(info.versionName, info.versionCode,
                    String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo())));
        } catch (PackageManager.NameNotFoundException e) {
            // the running app's own package is always installed
            throw new IllegalStateException(e);
        }
    }
}
