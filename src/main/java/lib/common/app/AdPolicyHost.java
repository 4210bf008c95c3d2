/*
 * Restates the ad policy as a positive question. Implementers answer isAdsEnabled, and the default
 * isBlocked returns its negation, so both interfaces agree.
 */
package lib.common.app;

import android.content.Context;

/** The same ad policy told as "are ads enabled"; ads are blocked when they are not. */
public interface AdPolicyHost extends app.policy.AdPolicyHost {
    boolean isAdsEnabled(Context context);

    @Override
    default boolean isBlocked(Context context) {
        return !isAdsEnabled(context);
    }
}
