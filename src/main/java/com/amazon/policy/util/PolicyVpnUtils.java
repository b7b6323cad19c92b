/*
 * Builds a VpnProfile from Bundle entries named "vpn.*". It returns null unless both the key and
 * the name are non-empty. Otherwise each missing entry gets a default: PPTP for the type, empty
 * trimmed strings for text fields, MPPE on and save-login off.
 */
package com.amazon.policy.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.net.VpnProfile;

public class PolicyVpnUtils {
    public static VpnProfile createVpnProfile(Bundle data) {
        VpnProfile profile = null;
        final String key = data.getString("vpn.key");
        if (!TextUtils.isEmpty(key)) {
            String name = data.getString("vpn.name");
            if (!TextUtils.isEmpty(name)) {
                profile = new VpnProfile(key);
                profile.name = name;

                // The type falls back to PPTP only when the entry is absent.
                profile.type = data.getInt("vpn.type", VpnProfile.TYPE_PPTP);
                // The "" default means trim() never sees null, and surrounding whitespace is
                // stripped from every string field.
                profile.server = data.getString("vpn.server", "").trim();
                profile.username = data.getString("vpn.username", "").trim();
                profile.password = data.getString("vpn.password", "").trim();

                profile.searchDomains = data.getString("vpn.searchdomain", "").trim();
                profile.dnsServers = data.getString("vpn.dns", "").trim();
                profile.routes = data.getString("vpn.routes", "").trim();
                profile.mppe = data.getBoolean("vpn.mppe", true);
                profile.l2tpSecret = data.getString("vpn.l2tp.secret", "").trim();
                profile.ipsecIdentifier = data.getString("vpn.ipsec.identifier", "").trim();
                profile.ipsecSecret = data.getString("vpn.ipsec.secret", "").trim();
                profile.ipsecUserCert = data.getString("vpn.ipsec.usercert", "").trim();
                profile.ipsecCaCert = data.getString("vpn.ipsec.cacert", "").trim();
                profile.ipsecServerCert = data.getString("vpn.ipsec.servercert", "").trim();
                profile.saveLogin = data.getBoolean("vpn.save_login", false);
            }
        }
        return profile;
    }
}
