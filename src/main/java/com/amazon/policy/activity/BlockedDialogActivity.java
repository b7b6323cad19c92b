/*
 * Routes a blocked-feature request from the launching intent to the device admin flow of the
 * matching policy. If nothing restricts the feature, it finishes at once with RESULT_OK. onCreate
 * reads the feature, or the library name for the content-libraries feature. Three lookups keyed by
 * the same static map turn that into a policy, a policy attribute and, for map features, a package
 * list. A started admin intent carries FLAG_ACTIVITY_FORWARD_RESULT and this activity finishes
 * immediately, so the admin's result goes straight back to whoever started this one.
 */
package com.amazon.policy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.policy.Policy;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the device admin flow for a blocked feature. If no policy applies to the feature, finishes itself with RESULT_OK.
 */
public class BlockedDialogActivity extends Activity {
    private static final String TAG = LogUtils.getTag(BlockedDialogActivity.class);

    /**
     * Feature keys that belong to the apps policy, each mapped to the package names handed to that
     * policy. Being a key here is what makes both lookup methods choose the apps policy and the
     * DISABLED_APPS attribute. So adding a key changes all three lookups together.
     */
    private static Map<String, List<String>> mFeatureToPackageMap = new HashMap<String, List<String>>() {{
            put("content.music", Arrays.asList("com.amazon.mp3"));
            put("content.video", Arrays.asList("com.amazon.avod"));
            put("content.books", Arrays.asList("BOOKS", "com.audible.application.kindle", "com.audible.application.store"));
            put("protect.settings.browser", Arrays.asList("com.amazon.cloud9"));
            put("content.gallery", Arrays.asList("com.amazon.photos"));
            put("content.docs", Arrays.asList("com.amazon.zico"));
            put("content.apps", Arrays.asList("com.amazon.venezia"));
            put("content.games", Arrays.asList("com.amazon.ags.app"));
            put("content.newstand", Arrays.asList("NEWSSTAND"));
            put("content.messaging", Arrays.asList("com.android.email", "com.android.contacts", "com.android.calendar"));
            put("protect.kindlestore", Arrays.asList("com.amazon.webapp", "com.audible.application.store"));
            put("protect.settings", Arrays.asList("com.android.settings"));
        }};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logd(TAG, "onCreate");

        final Intent i = getIntent();
        final String feature = i.getStringExtra("com.lab126.settings.PERMISSION_NAME");
        Intent deviceAdminIntent;

        // A missing feature extra means there is nothing to block, so the caller gets RESULT_OK.
        if (feature == null) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (feature.equals("protect.settings.content_libraries")) {
            final String libraryName = i.getStringExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME");
            // Only libraries that are map keys can be blocked, because getPackageForFeature reads
            // their list from the map. Any other library name is let through with RESULT_OK.
            if (libraryName == null || !mFeatureToPackageMap.containsKey(libraryName)) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }

            final Policy policy = getPolicyForFeature(libraryName);
            String[] packages = getPackageForFeature(libraryName);
            String policyAttribute = getPolicyAttributeForFeature(libraryName);
            // The admin flow starts only when the policy holds this attribute for these packages.
            // Otherwise the library is not restricted and the caller gets RESULT_OK.
            if (PolicyUtils.contains(policy, policyAttribute, packages)) {
                deviceAdminIntent = policy.getIntentForDeviceAdmin(policyAttribute, packages) ;

                // FORWARD_RESULT passes this activity's pending result on to the admin activity.
                // That is why finish() follows at once instead of waiting for a result.
                deviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(deviceAdminIntent);
                finish();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            final Policy policy = getPolicyForFeature(feature);
            final String policyAttribute = getPolicyAttributeForFeature(feature);

            // A feature matching neither lookup gets nulls from both, for example "content.foo",
            // and is let through unchanged.
            if (policy == null || policyAttribute == null) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }

            // The apps policy is only chosen for map keys, so getPackageForFeature finds a list
            // here. The other policies take the attribute with the boolean argument set to true.
            if (policy.getName().equals("POLICY_AMZN_APPS")) {
                deviceAdminIntent = policy.getIntentForDeviceAdmin(policyAttribute, getPackageForFeature(feature));
            } else {
                deviceAdminIntent = policy.getIntentForDeviceAdmin(policyAttribute, true);
            }
            deviceAdminIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(deviceAdminIntent);
            finish();
        }

    }

    /**
     * Maps a feature key to its stored policy. Map keys share the apps policy, five other keys
     * each have their own, and anything else gives null. It must stay in step with
     * getPolicyAttributeForFeature, since onCreate needs both results to be non-null.
     */
    private Policy getPolicyForFeature(final String feature) {
        Policy policy = null;
        if (mFeatureToPackageMap.containsKey(feature)) {
            policy = PolicyUtils.getPolicy(this, "POLICY_AMZN_APPS");
        } else if (feature.equals("protect.wan")) {
            policy = PolicyUtils.getPolicy(this, "POLICY_WAN");
        } else if (feature.equals("protect.wifi")) {
            policy = PolicyUtils.getPolicy(this, "POLICY_WIFI");
        } else if (feature.equals("protect.LBS")) {
            policy = PolicyUtils.getPolicy(this, "POLICY_LBS");
        } else if (feature.equals("protect.settings.video_playback")) {
            policy = PolicyUtils.getPolicy(this, "POLICY_VIDEO_PLAYBACK");
        } else if (feature.equals("protect.socialnetworking")) {
            policy = PolicyUtils.getPolicy(this, "POLICY_SOCIAL_NETWORK");
        }
        return policy;
    }

    /**
     * Gives the attribute checked for a feature, using the same key order as getPolicyForFeature.
     * For example, "protect.wifi" gives DISABLE_STATE_CHANGE, any map key gives DISABLED_APPS, and
     * an unknown key gives null.
     */
    private String getPolicyAttributeForFeature(final String feature) {
        String attribute = null;
        if (mFeatureToPackageMap.containsKey(feature)) {
            attribute = "DISABLED_APPS";
        } else if (feature.equals("protect.wan")) {
            attribute = "DISABLE_MOBILE_DATA_STATE_CHANGE";
        } else if (feature.equals("protect.wifi")) {
            attribute = "DISABLE_STATE_CHANGE";
        } else if (feature.equals("protect.LBS")) {
            attribute = "DISABLE_STATE_CHANGE";
        } else if (feature.equals("protect.settings.video_playback")) {
            attribute = "DISABLE";
        } else if (feature.equals("protect.socialnetworking")) {
            attribute = "BLOCK";
        }
        return attribute;
    }

    /**
     * Copies the map's package list into an array; for example, "content.books" gives a
     * three-element array. onCreate calls this only after the key has matched the map.
     */
    private String[] getPackageForFeature(final String feature) {
        String [] packageList = null;
        if (feature == null) {
            packageList = null;
        } else {
            final List<String> packages = mFeatureToPackageMap.get(feature);
            packageList = packages.toArray(new String[packages.size()]);
        }
        return packageList;
    }
}
