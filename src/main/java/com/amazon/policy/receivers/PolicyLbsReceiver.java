/*
 * Sets the secure LOCATION_MODE setting from the ENABLED flag of the stored POLICY_LBS policy.
 */
package com.amazon.policy.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.devicecontrol.R;
import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PolicyLbsReceiver extends AbstractPolicyReceiver {

    private static final String TAG = LogUtils.getTag(PolicyLbsReceiver.class);

    public PolicyLbsReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(Context context, Intent intent) {

        // Default kept when ENABLED is true but the device lacks the GPS feature.
        int mode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        Policy policy = PolicyUtils.getPolicy(context, "POLICY_LBS");
        if (policy == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_null));
            return;
        }

        Boolean enabled = PolicyUtils.getBoolean(policy, "ENABLED", null);
        LogUtils.logi(TAG, String.format("%s=%s", "ENABLED", enabled));
        ContentResolver cr = context.getContentResolver();
        // A missing ENABLED leaves the setting unchanged. Traces: true with GPS gives
        // HIGH_ACCURACY, true without GPS keeps BATTERY_SAVING, and false gives OFF.
        if (enabled != null) {
            boolean gpsAvailable = isGpsAvailable(context);
            if (enabled) {
                if (gpsAvailable) {
                    mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                }
            } else {
                mode = Settings.Secure.LOCATION_MODE_OFF;
            }

            LogUtils.logi(TAG, ((enabled) ? "Enabling" : "Disabling") + " location service.");
            // The write goes through Settings.Secure, which needs the WRITE_SECURE_SETTINGS
            // permission.
            Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE, mode);
        }
    }

    /**
     * Checks the package manager for the android.hardware.location.gps system feature.
     */
    static private boolean isGpsAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.location.gps");
    }

}
