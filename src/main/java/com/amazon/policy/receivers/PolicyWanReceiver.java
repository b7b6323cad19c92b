/*
 * Hands enforcement of the stored POLICY_WAN policy to the phone app by starting its WAN_CONTROLS
 * service in the com.android.phone package. This class only checks that the policy exists; it
 * reads none of its attributes.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyWanReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyWanReceiver.class);

    public PolicyWanReceiver() {
        super(TAG);
    }

    @Override
    protected void enforcePolicy(final Context context, final Intent policyIntent) {
        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_WAN");
        if (policy == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_null));
            return;
        }

        try {
            // Exceptions from startService are logged and swallowed, so the policy intent ends
            // without an error reaching the caller.
            context.startService(new Intent("com.amazon.phone.WAN_CONTROLS")
                    .setPackage("com.android.phone"));
        } catch (Exception e) {
            LogUtils.loge(TAG, "Error in launching phone app service:", e);
        }
    }
}
