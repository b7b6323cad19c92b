/*
 * Mirrors the stored POLICY_USB policy into the global ADB_ENABLED setting, turning USB debugging
 * on or off. The policy comes from PolicyUtils, not from the intent, so the intent's contents do
 * not affect the outcome.
 */
package com.amazon.policy.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyUsbReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyUsbReceiver.class);

    public PolicyUsbReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_USB");
        // The null default means a policy without ENABLE_ADB_DEBUGGING leaves the setting as it
        // is.
        final Boolean enabled = PolicyUtils.getBoolean(policy, "ENABLE_ADB_DEBUGGING", null);
        
        // Only apply the setting when the policy specifies it.
        if (enabled != null) {
            ContentResolver res = context.getContentResolver();
            android.provider.Settings.Global.putInt(res, android.provider.Settings.Global.ADB_ENABLED,
                    enabled ? 1 : 0);
        }
    }
}
