/*
 * Sets the password expiration timeout for the calling admin through the device policy manager,
 * using the PWD_EXPIRY_TIMEOUT attribute read as a long.
 */
package com.amazon.policy.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;

/**
 * Applies the password expiry timeout policy.
 * 
 * Format
 * 
 * <pre>
 *  PWD_EXPIRY_TIMEOUT=longValue
 *  
 *  longValue    - in milliseconds
 *  
 * </pre>
 */
public class PolicyPasswordExpiryTimeoutReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyPasswordExpiryTimeoutReceiver.class);

    public PolicyPasswordExpiryTimeoutReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        Policy policy = getPolicyInfo(intent);
        ComponentName who = getCallerInfo(intent);
        PolicyAttribute policyAttribute = policy.getAttribute("PWD_EXPIRY_TIMEOUT");
        Policy.Action action = getAction(intent);

        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy + " who = " + who + " Action: "
                + action);

        // Any action other than INSERT, or no action, sets the timeout to 0, which the device
        // policy manager treats as no expiry; an INSERT lacking the attribute returns without
        // changing it.
        if (action == null || action != Policy.Action.INSERT) {
            // Action is not an insert
            newDPM(context).setPasswordExpirationTimeout(who, 0);
        } else {

            if (policyAttribute == null) {
                LogUtils.logi(TAG, "No attributes found for policy = " + policy);
                return;
            }

            // The value is passed through unchanged, so 86400000 means passwords expire after one
            // day.
            long timeoutValue = policyAttribute.getLong();
            newDPM(context).setPasswordExpirationTimeout(who, timeoutValue);
        }
    }
}
