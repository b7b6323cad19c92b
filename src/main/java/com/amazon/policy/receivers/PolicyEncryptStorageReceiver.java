/*
 * Sets storage encryption for the calling admin through the device policy manager, according to
 * the policy's ENABLED attribute.
 */
package com.amazon.policy.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;

public class PolicyEncryptStorageReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyEncryptStorageReceiver.class);

    public PolicyEncryptStorageReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        Policy policy = getPolicyInfo(intent);
        ComponentName who = getCallerInfo(intent);

        // The attribute is read before the action is checked, so the intent must carry a policy
        // even for removals.
        PolicyAttribute requireEncryption = policy.getAttribute("ENABLED");
        Policy.Action action = getAction(intent);

        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy + " who = " + who + " Action: "
                + action);

        // Any action other than INSERT, including a missing one, turns encryption off; an INSERT
        // without ENABLED returns and leaves the current setting untouched.
        if (action == null || action != Policy.Action.INSERT) {
            // Action is not an insert
            newDPM(context).setStorageEncryption(who, false);
        } else {

            if (requireEncryption == null) {
                LogUtils.logi(TAG, "No attributes found for policy = " + policy);
                return;
            }

            boolean encryption = requireEncryption.getBoolean();
            newDPM(context).setStorageEncryption(who, encryption);
        }

    }
}
