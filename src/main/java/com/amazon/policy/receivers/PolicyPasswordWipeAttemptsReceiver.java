/*
 * Applies the policy's MAX_PWD_ATTEMPTS_BEFORE_WIPE value, for the admin named in the intent, as
 * the number of failed password attempts after which DevicePolicyManager wipes the device. Any
 * action other than INSERT sets the limit back to 0, which turns wipe-on-failure off.
 */
package com.amazon.policy.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;

public class PolicyPasswordWipeAttemptsReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyPasswordWipeAttemptsReceiver.class);

    public PolicyPasswordWipeAttemptsReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = getPolicyInfo(intent);
        final ComponentName who = getCallerInfo(intent);
        final PolicyAttribute maxFailedAttempts = policy.getAttribute("MAX_PWD_ATTEMPTS_BEFORE_WIPE");
        final Policy.Action action = getAction(intent);
        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy + " who = " + who + " Action: " + action);
        int maxAttempts = 0;
        if (action == null || action != Policy.Action.INSERT) {
            //Reset policy to default for any action other than insert.
            newDPM(context).setMaximumFailedPasswordsForWipe(who, maxAttempts);
            return;
        }
        // An INSERT without the attribute returns before calling the platform, so a previously set
        // count stays active.
        if (maxFailedAttempts == null) {
            LogUtils.logi(TAG, "No attributes found for policy = " + policy);
            return;
        } else {
            // The integer goes to the platform as is; for example, 10 wipes the device after ten
            // wrong entries.
            maxAttempts = maxFailedAttempts.getInteger();
        }

        newDPM(context).setMaximumFailedPasswordsForWipe(who, maxAttempts);
    }
}
