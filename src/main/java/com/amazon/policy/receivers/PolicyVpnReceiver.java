/*
 * Installs and deletes VPN profiles in the system KeyStore from the metadata of a policy intent.
 * Profiles are stored under the key "VPN_" plus the profile key, so configureVpnProfile and
 * removeVpnProfile must use the same prefix to reach the same entry. Nothing is written unless the
 * KeyStore is unlocked. Otherwise the user is sent to the credential unlock screen and the method
 * returns.
 */
package com.amazon.policy.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyStore;

import com.amazon.devicecontrol.R;
import com.amazon.policy.PolicyMetadata;
import com.amazon.policy.metrics.MetricsManager;
import com.amazon.policy.util.LogUtils;
import com.amazon.policy.util.PolicyVpnUtils;
import com.android.internal.net.VpnProfile;

public class PolicyVpnReceiver extends AbstractPolicyReceiver {
    private static final String TAG = LogUtils.getTag(PolicyVpnReceiver.class);

    public PolicyVpnReceiver() {
        super(TAG);
    }

    @Override
    protected void enforcePolicy(final Context context, final Intent policyIntent) {
        final PolicyMetadata metadata = getMetadata(policyIntent);
        if (metadata == null) {
            LogUtils.loge(TAG, context.getString(R.string.policy_metadata_null));
            return;
        }

        KeyStore keyStore = KeyStore.getInstance();
        if (keyStore.state() != KeyStore.State.UNLOCKED) {
            LogUtils.loge(TAG, "Cannot set VPN Profiles at this time");
            //Ask the user to unlock credential storage:
            final Intent unlockIntent = new Intent("com.android.credentials.UNLOCK");
            unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The method returns without keeping the metadata, so nothing in this class applies
            // the profile once the user unlocks.
            context.startActivity(unlockIntent);
            return;
        }
        configureVpnProfile(context, keyStore, metadata);

        // Removal runs after configuration, so if both bundles name the same key, the profile ends
        // up deleted.
        removeVpnProfile(keyStore, metadata);
    }

    private void removeVpnProfile(KeyStore keyStore, PolicyMetadata metadata) {
        Bundle bundle = metadata.getBundle("REMOVE_PROFILE");
        if (bundle == null) {
            LogUtils.logi(TAG, "Remove profile bundle is empty");
            return;
        }
        
        String key = bundle.getString("vpn.key");
        LogUtils.logd(TAG, String.format("Request to remove vpn key=%s", key));
        if (key != null) {
            // For example, vpn.key "office" deletes the entry VPN_office written by
            // configureVpnProfile.
            keyStore.delete("VPN_" + key);
            LogUtils.logi(TAG, String.format("Removed vpn %s", key));
        } else {
            LogUtils.logw(TAG, "Cannot remove profile, key empty");
        }
    }

    private void configureVpnProfile(Context context, KeyStore keyStore, PolicyMetadata metadata) {
        Bundle bundle = metadata.getBundle("CONFIGURE_PROFILE");
        if (bundle == null) {
            LogUtils.logi(TAG, "Configure profile bundle is empty");
            return;
        }
        
        VpnProfile profile = PolicyVpnUtils.createVpnProfile(bundle);
        LogUtils.logd(TAG, String.format("Request to configure vpn profile: %s",
                profile));
        if (isValid(profile)) {
            // The encoded profile is stored with KeyStore.FLAG_ENCRYPTED, which depends on the
            // unlocked state checked in enforcePolicy.
            keyStore.put("VPN_" + profile.key, profile.encode(),
                    -1, KeyStore.FLAG_ENCRYPTED);
            LogUtils.logi(TAG, String.format("Configured vpn profile: %s",
                    profile));
        } else {
            // A null profile from PolicyVpnUtils and an unrecognised type both end here, and are
            // reported as a POLICY_VPN failure metric.
            LogUtils.loge(TAG, "VPN profile invalid");
            MetricsManager.recordPolicyFailure(context, "POLICY_VPN",
                    "Invalid profile");
        }
    }

    private boolean isValid(VpnProfile profile) {
        if (profile == null) {
            return false;
        }
        // Only the six listed types are accepted; any other type value falls through to the
        // rejection below.
        switch (profile.type) {
        case VpnProfile.TYPE_PPTP:
        case VpnProfile.TYPE_L2TP_IPSEC_PSK:
        case VpnProfile.TYPE_L2TP_IPSEC_RSA:
        case VpnProfile.TYPE_IPSEC_HYBRID_RSA:
        case VpnProfile.TYPE_IPSEC_XAUTH_PSK:
        case VpnProfile.TYPE_IPSEC_XAUTH_RSA:
            return true;
        }
        LogUtils.loge(TAG, "Invalid vpn-type:" + profile.type);
        return false;
    }
}
