/*
 * Holds a process-wide build type and joins Build fields into one device line shaped "manufacturer
 * model, Android release (SDK level)".
 */
package app.device;

import android.os.Build;

/** The app's build type and a one-line description of the device. */
public class DeviceInfo {
    public enum BuildType { release, debug }

    /**
     * Shared by the whole process; nothing here assigns it, so it reads null until some caller
     * sets it.
     */
    public static BuildType buildType;

    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
