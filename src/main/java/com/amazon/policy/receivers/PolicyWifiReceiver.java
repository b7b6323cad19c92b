/*
 * Applies the stored POLICY_WIFI policy to the Wi-Fi radio, then adds or removes saved networks
 * described in the intent's metadata. handleWifiState runs first, whether or not metadata is
 * present. configureWifiProfile then runs before removeWifiProfile, so removal sees any network
 * the configure step has just saved.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.metrics.MetricsManager;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;
import com.amazon.policy.util.PolicyWifiUtils;

public class PolicyWifiReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyWifiReceiver.class);

    public PolicyWifiReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final Policy policy = PolicyUtils.getPolicy(context, "POLICY_WIFI");
        
        // Radio state is handled even when the intent has no metadata, since it comes from the
        // stored policy.
        handleWifiState(context, wm, policy);

        PolicyMetadata metadata = getMetadata(intent);
        if (metadata == null) {
            LogUtils.logw(TAG, context.getString(R.string.policy_metadata_null));
            return;
        }
        configureWifiProfile(context, wm, metadata);
        removeWifiProfile(wm, metadata);
    }

    private void handleWifiState(Context context, WifiManager wm, Policy policy) {
        Boolean shouldEnable = PolicyUtils.getBoolean(policy, "ENABLED",
                null);
        LogUtils.logi(TAG, String.format("%s=%s", "ENABLED",
                shouldEnable));

        // DISABLE_STATE_CHANGE defaults to false, so a policy without it ends with wifi_blocked
        // set to 0.
        boolean disableStateChange = PolicyUtils.getBoolean(policy,
                "DISABLE_STATE_CHANGE", false);
        LogUtils.logi(TAG, String.format("%s=%s", "DISABLE_STATE_CHANGE",
                disableStateChange));

        // Set skip wifi device control flag, to indicate that we are making a policy
        // controlled wifi state change, we want this to be differentiated from user changing
        // the state.
        android.provider.Settings.Global.putInt(context.getContentResolver(),
                "wifi_skip_device_control", 1);
        try {
            // This only switches Wi-Fi on: the change happens when ENABLED is true and the radio
            // is off. ENABLED false or absent leaves the radio as it is.
            if (shouldEnable != null &&
                    (shouldEnable && wm.isWifiEnabled() != shouldEnable)) {
                wm.setWifiEnabled(shouldEnable);
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, "Error in changing wifi state:", e);
        } finally {
            // Set the wifi state persistent
            android.provider.Settings.Global.putInt(context.getContentResolver(),
                    "wifi_blocked", 
                    disableStateChange ? 1 : 0);
            // This is reset in finally, so the flag set before the try returns to 0 even when
            // changing the radio throws.
            android.provider.Settings.Global.putInt(context.getContentResolver(),
                    "wifi_skip_device_control", 0);
        }
    }

    private void removeWifiProfile(WifiManager wm, PolicyMetadata metadata) {
        Bundle bundle = metadata.getBundle("REMOVE_PROFILE");
        if (bundle == null) {
            LogUtils.logi(TAG, "remove wifi profile bundle is empty");
            return;
        }

        // Unlike the configure step, no failure metric is recorded here; the boolean status is
        // only logged.
        boolean status = PolicyWifiUtils.removeWifiNetwork(wm, bundle);
        LogUtils.logi(TAG, "Remove wifi profile status=" + status);
    }

    private void configureWifiProfile(Context context, WifiManager wm, PolicyMetadata metadata) {
        Bundle bundle = metadata.getBundle("CONFIGURE_PROFILE");
        if (bundle == null) {
            LogUtils.logi(TAG, "configure wifi profile empty");
            return;
        }
        try {
            // Exceptions from PolicyWifiUtils are caught so that removeWifiProfile still runs
            // afterwards. The exception message is sent as the POLICY_WIFI failure reason.
            boolean status = PolicyWifiUtils.updateWifiConfig(wm, bundle);
            LogUtils.logi(TAG, "Configure wifi profile status=" + status);
        } catch (Exception e) {
            LogUtils.loge(TAG, "Error while configuring wifi-profile:", e);
            MetricsManager.recordPolicyFailure(context, "POLICY_WIFI",
                    e.getMessage());
        }
    }
}
