/*
 * Receives the policy intent and, without reading it, asks a fresh AmazonPolicyManager to enforce
 * the device policy as a whole.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.util.LogUtils;

public class PolicyNotificationReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyNotificationReceiver.class);

    public PolicyNotificationReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        AmazonPolicyManager.newInstance(context).enforceDevicePolicy();
    }
}
