/*
 * Sends a password-protect request for a feature into its policy's device admin flow, or finishes
 * with RESULT_OK when no policy covers the feature. For the content-libraries feature, the library
 * name is looked up instead. In that case the flow starts only if the policy's PASSWORD_PROTECT
 * value is true. For other features the flow starts whenever a policy exists. The started intent
 * carries FLAG_ACTIVITY_FORWARD_RESULT and this activity finishes at once, so the admin answers
 * the original caller.
 */
package com.amazon.policy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

public class PasswordDialogActivity extends Activity {

    private static final String TAG = LogUtils.getTag(PasswordDialogActivity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logd(TAG, "onCreate");
        final Intent i = getIntent();
        final String feature = i.getStringExtra("com.lab126.settings.PERMISSION_NAME");
        // A null feature also takes this branch. getPolicyForFeature returns null for it, so the
        // caller gets RESULT_OK.
        if (feature == null || !feature.equals("protect.settings.content_libraries")) {
            final Policy policy = getPolicyForFeature(feature);

            if (policy == null) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }

            // Unlike the libraries branch, this one starts the admin flow without reading the
            // PASSWORD_PROTECT value.
            final Intent deviceAdminIntent = policy.getIntentForDeviceAdmin("PASSWORD_PROTECT", true);
            deviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(deviceAdminIntent);
            finish();
        } else {
            final String libraryName = i.getStringExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME");
            if (libraryName == null) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }
            final Policy policy = getPolicyForFeature(libraryName);
            // The library name is matched against the same feature keys used below, with false
            // passed as the default value.
            if (!PolicyUtils.getBoolean(policy, "PASSWORD_PROTECT", false)) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                final Intent deviceAdminIntent = policy.getIntentForDeviceAdmin("PASSWORD_PROTECT", true);
                deviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(deviceAdminIntent);
                finish();
            }
        }
    }

    /**
     * Maps five feature keys to their stored policies. Null and any other key give null.
     */
    private Policy getPolicyForFeature(final String feature) {
        if (feature == null) {
            return null;
        }
        if (feature.equals("protect.settings.video_playback")) {
            return PolicyUtils.getPolicy(this, "POLICY_VIDEO_PLAYBACK");
        } else if (feature.equals("com.lab126.settings.purchase")) {
            return PolicyUtils.getPolicy(this, "POLICY_PURCHASE");
        } else if (feature.equals("protect.LBS")) {
            return PolicyUtils.getPolicy(this, "POLICY_LBS");
        } else if (feature.equals("protect.wifi")) {
            return PolicyUtils.getPolicy(this, "POLICY_WIFI");
        } else if (feature.equals("protect.wan")) {
            return PolicyUtils.getPolicy(this, "POLICY_WAN");
        }

        return null;
    }
}
