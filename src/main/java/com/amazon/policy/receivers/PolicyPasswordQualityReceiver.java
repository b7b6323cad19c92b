/*
 * Sets the device password quality for the admin component in a policy intent. INSERT with
 * FORCE_DEVICE_PWD true applies PASSWORD_QUALITY. INSERT with it false, and every non-INSERT
 * action, set quality to UNSPECIFIED. INSERT without FORCE_DEVICE_PWD leaves the current quality
 * untouched.
 */
package com.amazon.policy.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.amazon.policy.util.LogUtils;

public class PolicyPasswordQualityReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyPasswordQualityReceiver.class);

    public PolicyPasswordQualityReceiver() {
        super(TAG);
    }

    @Override
    public void enforcePolicy(final Context context, final Intent intent) {
        final Policy policy = getPolicyInfo(intent);
        final ComponentName who = getCallerInfo(intent);
        final PolicyAttribute forceDevicePwd = policy.getAttribute("FORCE_DEVICE_PWD");
        final PolicyAttribute devicePwdQuality = policy.getAttribute("PASSWORD_QUALITY");
        final Policy.Action action = getAction(intent);
        LogUtils.logi(TAG, "enforcePolicy - policy = " + policy + " who = " + who + " Action: " + action);

        if (action == null || action != Policy.Action.INSERT) {
            //Reset policy to default for any action other than insert.
            newDPM(context).setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            return;
        }

        // Unlike the reset path above, a missing force flag changes nothing, so an earlier quality
        // stays in effect.
        if (forceDevicePwd == null) {
            LogUtils.logi(TAG, "FORCE_DEVICE_PWD attribute not found for policy = " + policy);
            return;
        }

        final Boolean shouldForcePassword = forceDevicePwd.getBoolean();
        if (shouldForcePassword) {
            // Starts as UNSPECIFIED so that a missing PASSWORD_QUALITY attribute falls through to
            // the substitution below.
            int dpmQualityFlag = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            if (devicePwdQuality != null) {
                dpmQualityFlag = devicePwdQuality.getInteger();
            }
            // A forced password may not be left at UNSPECIFIED, whether that value came from the
            // attribute or the default. It is raised to PASSWORD_QUALITY_SOMETHING, so
            // FORCE_DEVICE_PWD true with no quality still requires some password. Any other
            // integer is passed through as given.
            newDPM(context).setPasswordQuality(who,
                    (dpmQualityFlag == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
                            ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING : dpmQualityFlag));
        } else {
            // Configured to not require a password, allow it to be reset to 0.
            newDPM(context).setPasswordQuality(who, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        }
    }
}
