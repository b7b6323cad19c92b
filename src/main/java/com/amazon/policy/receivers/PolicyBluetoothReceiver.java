/*
 * Turns the Bluetooth adapter on or off according to the ENABLED attribute of the stored
 * POLICY_BLUETOOTH policy. The adapter is left untouched when that attribute resolves to null, and
 * a metrics failure is recorded when the adapter rejects the request.
 */
package com.amazon.policy.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.metrics.MetricsManager;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

/**
 * Receiver for Bluetooth policy.
 *
 */
public class PolicyBluetoothReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyBluetoothReceiver.class);

    public PolicyBluetoothReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context ctx, Intent intent) {
        Policy policy = PolicyUtils.getPolicy(ctx, "POLICY_BLUETOOTH");
        Boolean enabled = PolicyUtils.getBoolean(policy, "ENABLED", null);
        if (enabled != null) {
            boolean result = false;
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (enabled) {
                result = bt.enable();
            } else {
                result = bt.disable(true);
            }

            // A false return means the adapter did not accept the request; the metric name ends in
            // Enable or Disable to tell the two cases apart.
            if (!result) {
                // insert in Metrics system
                LogUtils.logw(TAG, "Error enabling/disabling bluetooth service");
                MetricsManager.recordPolicyFailure(ctx, "POLICY_BLUETOOTH",
                        enabled ? "Enable" : "Disable");
            }
        }

        // The flag is read with false as the fallback and is written to the log.
        boolean disableStateChange = PolicyUtils.getBoolean(policy,
                "DISABLE_STATE_CHANGE", false);
        LogUtils.logi(TAG, String.format("%s=%s", "DISABLE_STATE_CHANGE",
                disableStateChange));
    }
}
