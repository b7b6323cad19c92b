/*
 * Applies an airplane-mode setting carried in the incoming intent's policy. When the ENABLED
 * attribute resolves to a value, the global airplane-mode flag is written as 1 or 0 and the
 * matching change broadcast is sent to all users; when it resolves to null, nothing changes.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

/**
 * Receiver for Airplane mode policy.
 *
 */
public class PolicyAirplaneModeReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyAirplaneModeReceiver.class);

    public PolicyAirplaneModeReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context ctx, Intent intent) {
        Policy policy = getPolicyInfo(intent);
        // A null result means the policy sets no preference, so the setting is left as it is.
        Boolean enabled = PolicyUtils.getBoolean(policy, "ENABLED", null);
        if (enabled != null) {
            LogUtils.logi(TAG, "Going into airplane mode.");
            // Change the system setting
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);

            // Post the intent
            Intent airplaneModeIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            airplaneModeIntent.putExtra("state", enabled.booleanValue());
            sendBroadcastAsUser(airplaneModeIntent, UserHandle.ALL);
        }
    }
}
