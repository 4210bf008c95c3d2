/*
 * Gives each install a stable random id. getId reads the stored UUID from a private preferences
 * file and creates and writes one on the first call, so later calls and later processes get the
 * same value.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** One id per install: a UUID made on first use and kept in SharedPreferences. */
public class DeviceId {
    private static final String KEY_ID = "id";
    private final SharedPreferences preferences;

    private DeviceId(Context context) {
        preferences = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
    }

    public static DeviceId getInstance(Context context) {
        return new DeviceId(context);
    }

    public String getId() {
        // getInstance makes a new object on every call, so an instance lock would not serialize
        // callers. The class lock keeps two threads from both finding no id and storing different
        // UUIDs.
        synchronized (DeviceId.class) {
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                preferences.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }
}
