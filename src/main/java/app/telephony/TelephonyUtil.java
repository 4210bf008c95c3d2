/*
 * Returns a device identifier by trying three sources in order: the telephony device id, then
 * Settings.Secure ANDROID_ID, then this install's stored UUID from DeviceId. A failure or an empty
 * answer at any step moves on to the next source, so the caller always gets a value.
 */
package app.telephony;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.device.DeviceId;

/** Phone properties; the IMEI falls back to ANDROID_ID, then to this install's id, and never throws. */
public class TelephonyUtil {
    public enum TelephonyProperty { IMEI }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getTelephonyProperty(Context context, TelephonyProperty property) {
        String id = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The service can be missing on devices without telephony, so null is checked before
            // use.
            if (telephony != null) id = telephony.getDeviceId();
        } catch (Exception e) {
            // no READ_PHONE_STATE, or the system keeps the id from apps
        }
        // An empty string is treated the same as null.
        if (id == null || id.isEmpty()) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                // falls back to the install id below
            }
        }
        if (id == null || id.isEmpty()) id = DeviceId.getInstance(context).getId();
        return id;
    }
}
