/*
 * The single question the ad helpers ask the application: are ads blocked for this context.
 */
package app.policy;

import android.content.Context;

/** The application's ad policy as the ad helpers ask it: are ads blocked? */
public interface AdPolicyHost {
    boolean isBlocked(Context context);
}
