/*
 * Mirrors the stored POLICY_UNKNOWN_APPS policy into the global INSTALL_NON_MARKET_APPS setting,
 * which governs installs from outside the app market. The policy is looked up through PolicyUtils
 * rather than read from the intent. ENABLED true writes 1 and false writes 0.
 */
package com.amazon.policy.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyUnknownAppReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyUnknownAppReceiver.class);

    public PolicyUnknownAppReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_UNKNOWN_APPS");
        // A null default lets an absent ENABLED be told apart from an explicit false.
        final Boolean enabled = PolicyUtils.getBoolean(policy, "ENABLED", null);
        
        // Only apply the setting when the policy specifies it.
        if (enabled != null) {
            ContentResolver res = context.getContentResolver();
            android.provider.Settings.Global.putInt(res, android.provider.Settings.Global.INSTALL_NON_MARKET_APPS,
                    enabled ? 1 : 0);
        }
    }
}
