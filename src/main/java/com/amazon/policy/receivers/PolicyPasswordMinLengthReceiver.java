/*
 * Applies the minimum password length from a policy intent to the device admin named in that
 * intent. On an INSERT action it reads MIN_PWD_LENGTH and passes it to DevicePolicyManager. Any
 * other action, including none, sets the minimum back to 0, which the platform treats as no length
 * requirement.
 */
package com.amazon.policy.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;

public class PolicyPasswordMinLengthReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyPasswordMinLengthReceiver.class);

    public PolicyPasswordMinLengthReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = getPolicyInfo(intent);
        final ComponentName who = getCallerInfo(intent);
        final PolicyAttribute minPwdLength = policy.getAttribute("MIN_PWD_LENGTH");
        final Policy.Action action = getAction(intent);
        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy + " who = " + who + " Action: " + action);
        int minLength = 0;

        // A null action also takes the reset path, so an intent without an action clears the limit
        // rather than leaving an old one in force.
        if (action == null || action != Policy.Action.INSERT) {
            //Reset policy to default for any action other than insert.
            newDPM(context).setPasswordMinimumLength(who, minLength);
            return;
        }

        // An INSERT without the attribute returns without touching the platform, so any earlier
        // minimum stays active.
        if (minPwdLength == null) {
            LogUtils.logi(TAG, "No attributes found for policy = " + policy);
            return;
        } else {
            minLength = minPwdLength.getInteger();
        }
        newDPM(context).setPasswordMinimumLength(who, minLength);
    }
}
