package com.amazon.policy.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

public class MetricsManager {
    private static final String TAG = MetricsManager.class.getSimpleName();

    private static MetricsFactory newMetricsFactory(Context context) {
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Records the policy failure.
     *
     * @param context The context of the running activity
     * @param policyName The name of the policy.
     * @param failureMsg The failure message.
     */
    public static void recordPolicyFailure(Context context, String policyName, String failureMsg) {
        // Check for sanity in the params.
        if (policyName == null || failureMsg == null) {
            // A null policy name or message records no metric and only logs a warning.
            Log.w(TAG, "Empty policy or failure message");
            return;
        }

        MetricsFactory metricFactory = newMetricsFactory(context);
        MetricEvent metricEvent = metricFactory
                .createMetricEvent("KindleDevicePolicyManager", "PolicyFailure");

        // One counter per policy and message pair, named "policy-message": "POLICY_APPS" with
        // "Kill Package" gives "POLICY_APPS-Kill Package" with value 1.0.
        metricEvent.addCounter(String.format("%s-%s", policyName, failureMsg), 1.0);
        metricFactory.record(metricEvent);
    }
}
