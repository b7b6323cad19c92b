/*
 * Matches a rule's vpn_name attribute against the VPN session of the current user, captured once
 * when the condition is built. Later isActive calls compare against that snapshot, not against
 * live state.
 */
package com.amazon.robocop.rules.vpn;

import android.content.Context;
import android.net.IVpnManager;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.amazon.policy.util.LogUtils;
import com.amazon.robocop.rules.ICondition;
import com.amazon.rule.Rule;
import com.amazon.rule.RuleAttribute;
import com.android.internal.net.VpnConfig;

public class VpnCondition extends ICondition {

    private static final String TAG = LogUtils.getTag(VpnCondition.class);

    private String activeVpnProfile = null;

    public VpnCondition(Context context) {

        activeVpnProfile = null;

        IVpnManager vpnManager = IVpnManager.Stub.asInterface(ServiceManager.getService(Context.VPN_MANAGEMENT_SERVICE));

        VpnConfig config = null;

        try {
            // Any failure while fetching, including a null manager from a missing VPN service, is
            // logged and treated as no active VPN.
            config = vpnManager.getVpnConfig(UserHandle.myUserId());
        } catch (Exception e) {
            LogUtils.loge(TAG, "Exception in fetching vpnConfig.", e);
        }

        activeVpnProfile = (config != null) ? config.session : null;

        LogUtils.logd(TAG, "Active vpn profile=" + activeVpnProfile);
    }

    @Override
    public boolean isActive(Rule rule) {

        RuleAttribute ruleAttribute = rule.getAttribute("vpn_name");
        String givenVpnProfile = ruleAttribute.getString();
        LogUtils.logd(TAG, "Given vpn profile=" + givenVpnProfile);

        // With no active session every rule fails; otherwise the names must match exactly, and a
        // null given name never matches.
        return (activeVpnProfile != null) && (activeVpnProfile.equals(givenVpnProfile));
    }
}
