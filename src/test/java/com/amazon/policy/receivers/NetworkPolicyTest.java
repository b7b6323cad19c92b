/*
 * Exercises the wifi, proxy, VPN and DNS policy services under Robolectric by running each
 * service's job directly. Requests come in by two routes. setPolicy hands a Policy to the policy
 * manager and returns the service intent it starts. run wraps alternating key/value pairs in a
 * PolicyMetadata extra, as an admin action arrives. Results are read back from the shadow wifi
 * manager, Settings.Global, the platform KeyStore and the log. The Connectivity shadow keeps its
 * proxy and call count in static fields that outlive a single test.
 */
package com.amazon.policy.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.net.IpConfiguration.ProxySettings;
import android.net.wifi.*;
import android.net.wifi.WifiEnterpriseConfig.*;
import android.os.Bundle;
import android.provider.Settings.Global;
import android.security.KeyStore;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.*;
import com.android.internal.net.VpnProfile;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkPolicyTest.Wifi.class, NetworkPolicyTest.Connectivity.class})
public class NetworkPolicyTest {

    /** The host records nothing of forget: this one removes the network. */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        protected void forget(int netId, WifiManager.ActionListener listener) {
            // Reuses the host's removal so a forgotten network really disappears from
            // getConfiguredNetworks, which the remove test checks.
            removeNetwork(netId);
        }
    }

    /** The host records nothing of setGlobalProxy: this one keeps the proxy and counts calls. */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        /**
         * Static, so the last proxy set survives from one test to the next; null here is what
         * clearing the global proxy leaves behind.
         */
        static ProxyInfo proxy;
        /**
         * The shadow never resets this itself, so a test that counts calls zeroes it first.
         */
        static int calls;

        @Implementation
        protected void setGlobalProxy(ProxyInfo p) {
            proxy = p;
            calls++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = app.getSystemService(WifiManager.class);

    // The intent returned is whatever service the manager started for this policy, and callers
    // feed it to Jobs.run; it is null if nothing was started.
    private Intent setPolicy(String name, PolicyAttribute... attributes) {
        AmazonPolicyManager.newInstance(app).setPolicy(new ComponentName("com.example", "A"),
                new Policy(name, attributes));
        return shadowOf(app).getNextStartedService();
    }

    // keyValues alternates String keys and their values, so its length must be even, and an odd
    // count throws on the missing value. For example, key CONFIGURE_PROFILE with ("wifi.ssid",
    // "A") gives metadata keyed by that action with one bundle entry.
    private static void run(Class<? extends Service> service, String key, Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putObject((String) keyValues[i], keyValues[i + 1]);
        Jobs.run(service, new Intent().putExtra("policy-metadata", new PolicyMetadata(key, b)));
    }

    private static void wifi(String key, Object... keyValues) {
        run(PolicyWifiReceiver.class, key, keyValues);
    }

    // Configured SSIDs are stored inside double quotes, so "Office" is matched as "\"Office\"".
    // Returns null when no network has that SSID.
    private WifiConfiguration network(String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if (c.SSID.equals('"' + ssid + '"')) return c;
        return null;
    }

    // The -1 default marks a setting that was never written, letting a test tell an untouched
    // setting from an explicit 0.
    private int global(String name) {
        return Global.getInt(app.getContentResolver(), name, -1);
    }

    // Counts every matching entry across all tags, so a message logged once per bad input counts
    // once per input.
    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void wifiEnabledTurnsWifiOnAndFalseNeverTurnsItOff() {
        // Starting with wifi off makes the switch-on visible.
        wm.setWifiEnabled(false);
        Jobs.run(PolicyWifiReceiver.class, setPolicy("POLICY_WIFI", new PolicyAttribute("ENABLED", "true"),
                new PolicyAttribute("DISABLE_STATE_CHANGE", "true")));
        assertTrue(wm.isWifiEnabled());
        assertEquals(1, global("wifi_blocked"));
        assertEquals(0, global("wifi_skip_device_control"));

        // A second policy with ENABLED false and no DISABLE_STATE_CHANGE leaves the radio on but
        // lifts the block flag.
        Jobs.run(PolicyWifiReceiver.class, setPolicy("POLICY_WIFI", new PolicyAttribute("ENABLED", "false")));
        assertTrue(wm.isWifiEnabled());
        assertEquals(0, global("wifi_blocked"));
    }

    @Test
    public void wifiProfileIsAddedThenUpdated() {
        // Int arrays become the network's BitSets, so {1} sets index 1. The password is stored
        // wrapped in quotes, and a proxy host with a port makes the proxy STATIC.
        wifi("CONFIGURE_PROFILE", "wifi.ssid", "Office", "wifi.password", "secret",
                "wifi.key.management", new int[] {1}, "wifi.protocol", new int[] {0, 1},
                "wifi.group.cipher", new int[] {2, 3}, "wifi.ssid.hidden", true,
                "wifi.status", WifiConfiguration.Status.ENABLED,
                "wifi.proxy.host", "proxy.example.com", "wifi.proxy.port", 3128);
        WifiConfiguration c = network("Office");
        assertEquals("\"secret\"", c.preSharedKey);
        // BitSet.toString prints the set indices in braces, so the three sets compare as one
        // string.
        assertEquals("{1} {0, 1} {2, 3}", c.allowedKeyManagement + " " + c.allowedProtocols + " "
                + c.allowedGroupCiphers);
        assertTrue(c.hiddenSSID);
        assertTrue(shadowOf(wm).isNetworkEnabled(c.networkId));
        assertEquals(ProxySettings.STATIC, c.getProxySettings());
        assertEquals("proxy.example.com:3128", c.getHttpProxy().getHost() + ":" + c.getHttpProxy().getPort());
        assertTrue(shadowOf(wm).wasConfigurationSaved());

        // The same SSID again updates the existing network instead of adding a second one. WEP
        // keys and a PAC URL replace the earlier security and proxy settings.
        wifi("CONFIGURE_PROFILE", "wifi.ssid", "Office", "wifi.wep.keys", new ArrayList<>(List.of("k0", "k1")),
                "wifi.proxy.auto.config", "http://pac.example.com/p.pac");
        assertEquals(1, wm.getConfiguredNetworks().size());
        c = network("Office");
        // The two keys fill the first slots of the four-entry wepKeys array, and the remaining
        // slots stay null.
        assertEquals(Arrays.asList("k0", "k1", null, null), Arrays.asList(c.wepKeys));
        // With WEP keys, key management becomes {0} (NONE) instead of the earlier {1}, and both
        // OPEN and SHARED authentication are allowed.
        assertEquals("{0} {0, 1}", c.allowedKeyManagement + " " + c.allowedAuthAlgorithms);
        assertEquals(ProxySettings.PAC, c.getProxySettings());
        assertEquals("http://pac.example.com/p.pac", c.getHttpProxy().getPacFileUrl().toString());
    }

    @Test
    public void wifiProfileSetsEnterpriseFields() throws Exception {
        // ca signs both certificates; user owns the client certificate and the private key.
        KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair user = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Certificates and the key arrive as encoded bytes beside their aliases, while the EAP and
        // phase 2 methods are given by name.
        wifi("CONFIGURE_PROFILE", "wifi.ssid", "Corp", "wifi.enterprise.eap", "TTLS",
                "wifi.enterprise.phase2", "MSCHAPV2", "wifi.enterprise.identity", "alice",
                "wifi.enterprise.anonymous_identity", "anon", "wifi.enterprise.password", "pw",
                "wifi.enterprise.client_cert", "userAlias", "wifi.enterprise.ca_cert", "caAlias",
                "wifi.enterprise.ca_cert_content", cert(ca, ca, true).getEncoded(),
                "wifi.enterprise.client_cert_content", cert(user, ca, false).getEncoded(),
                "wifi.enterprise.private_key", user.getPrivate().getEncoded());
        WifiConfiguration c = network("Corp");
        WifiEnterpriseConfig e = c.enterpriseConfig;
        assertEquals(Eap.TTLS, e.getEapMethod());
        assertEquals(Phase2.MSCHAPV2, e.getPhase2Method());
        assertEquals("alice anon pw userAlias caAlias", String.join(" ", e.getIdentity(),
                e.getAnonymousIdentity(), e.getPassword(), e.getClientCertificateAlias(),
                e.getCaCertificateAlias()));
        assertEquals(ca.getPublic(), e.getCaCertificate().getPublicKey());
        assertEquals(user.getPublic(), e.getClientCertificate().getPublicKey());
        assertEquals(user.getPrivate(), e.getClientPrivateKey());
        // An enterprise profile also gets WPA_EAP key management, although the metadata never asks
        // for it.
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));

        // The EAP method may also be given as the constant's decimal string rather than its name.
        wifi("CONFIGURE_PROFILE", "wifi.ssid", "Corp", "wifi.enterprise.eap", "" + Eap.PEAP);
        assertEquals(Eap.PEAP, network("Corp").enterpriseConfig.getEapMethod());
    }

    @Test
    public void removeWifiProfileForgetsOnlyTheNamedNetwork() {
        // Three networks, so removing the first and the last must leave the middle one untouched.
        for (String ssid : new String[] {"A", "B", "C"}) wifi("CONFIGURE_PROFILE", "wifi.ssid", ssid);
        wifi("REMOVE_PROFILE", "wifi.ssid", "A");
        wifi("REMOVE_PROFILE", "wifi.ssid", "C");
        // No network has this SSID; its failed removal is the single status=false line counted
        // below.
        wifi("REMOVE_PROFILE", "wifi.ssid", "Unknown");
        assertNull(network("C"));
        // A is gone as well, since B is the only network left.
        assertEquals(List.of(network("B")), wm.getConfiguredNetworks());
        assertEquals(1, logged("Remove wifi profile status=false"));
    }

    @Test
    public void globalProxyIsSetThenCleared() {
        // Reused for the first and third configure calls. The exclusion list arrives as an
        // ArrayList and comes back comma-joined.
        Object[] proxy = {"proxy.host", "proxy.example.com", "proxy.port", 8080,
                "proxy.exclusion.list", new ArrayList<>(List.of("a.com", "b.com"))};
        run(PolicyProxyReceiver.class, "CONFIGURE_PROXY", proxy);
        assertEquals("proxy.example.com:8080 a.com,b.com", Connectivity.proxy.getHost() + ":"
                + Connectivity.proxy.getPort() + " " + Connectivity.proxy.getExclusionListAsString());
        assertEquals(1, global("http_proxy_enforced"));

        // Removal clears the shadow's proxy and writes 0, rather than leaving the setting absent.
        run(PolicyProxyReceiver.class, "REMOVE_PROXY");
        assertNull(Connectivity.proxy);
        assertEquals(0, global("http_proxy_enforced"));

        run(PolicyProxyReceiver.class, "CONFIGURE_PROXY", proxy);
        // A policy run that carries no metadata also clears a proxy set earlier.
        Jobs.run(PolicyProxyReceiver.class, setPolicy("POLICY_GLOBAL_PROXY"));
        assertNull(Connectivity.proxy);
        assertEquals(0, global("http_proxy_enforced"));
    }

    @Test
    public void invalidProxyHostRecordsMetricAndSetsNothing() {
        // calls is static, so proxy calls left over from earlier tests are discarded before
        // counting.
        Connectivity.calls = 0;
        // A host containing a space and "!" is rejected before any proxy is applied.
        run(PolicyProxyReceiver.class, "CONFIGURE_PROXY", "proxy.host", "bad host!");
        assertEquals(0, Connectivity.calls);
        // -1 means the enforced flag was never written at all.
        assertEquals(-1, global("http_proxy_enforced"));
        assertEquals(1, logged("POLICY_GLOBAL_PROXY-Invalid proxy=1.0"));
    }

    @Test
    public void vpnProfileIsStoredThenRemoved() {
        // Every field an L2TP/IPsec PSK profile uses is filled, and the server is given with
        // surrounding spaces.
        run(PolicyVpnReceiver.class, "CONFIGURE_PROFILE", "vpn.key", "corp", "vpn.name", "Corp",
                "vpn.type", VpnProfile.TYPE_L2TP_IPSEC_PSK, "vpn.server", " vpn.example.com ",
                "vpn.username", "alice", "vpn.password", "pw", "vpn.save_login", true,
                "vpn.dns", "10.0.0.53", "vpn.searchdomain", "example.com", "vpn.routes", "10.0.0.0/8",
                "vpn.l2tp.secret", "l2tp", "vpn.ipsec.identifier", "id", "vpn.ipsec.secret", "psk");
        // Profiles are stored in the platform KeyStore under "VPN_" plus the key and read back
        // with VpnProfile.decode.
        VpnProfile p = VpnProfile.decode("corp", KeyStore.getInstance().get("VPN_corp"));
        assertEquals(VpnProfile.TYPE_L2TP_IPSEC_PSK, p.type);
        // The server comes back trimmed, and every other field comes back unchanged.
        assertEquals("Corp vpn.example.com alice pw 10.0.0.53 example.com 10.0.0.0/8 l2tp id psk",
                String.join(" ", p.name, p.server, p.username, p.password, p.dnsServers,
                        p.searchDomains, p.routes, p.l2tpSecret, p.ipsecIdentifier, p.ipsecSecret));

        run(PolicyVpnReceiver.class, "REMOVE_PROFILE", "vpn.key", "corp");
        // Removal deletes the KeyStore entry for the same key.
        assertFalse(KeyStore.getInstance().contains("VPN_corp"));
    }

    @Test
    public void invalidVpnProfileRecordsMetricAndMissingMetadataIsLogged() {
        // Type 99 is rejected, so nothing is stored under its key.
        run(PolicyVpnReceiver.class, "CONFIGURE_PROFILE", "vpn.key", "odd", "vpn.name", "Odd", "vpn.type", 99);
        // A profile with only a key and no name is rejected too; the two rejections give the count
        // of 2 below.
        run(PolicyVpnReceiver.class, "CONFIGURE_PROFILE", "vpn.key", "unnamed");
        assertFalse(KeyStore.getInstance().contains("VPN_odd"));
        assertEquals(2, logged("POLICY_VPN-Invalid profile=1.0"));

        // A policy run with no metadata attached is logged rather than treated as a profile.
        Jobs.run(PolicyVpnReceiver.class, setPolicy("POLICY_VPN"));
        assertEquals(1, logged("Policy metadata not found"));
    }

    @Test
    public void dnsBlacklistLogsInvalidEntryAndAsksFrameworkToEnforce() {
        // The list holds an IPv4 address, an IPv6 address and one non-address. Only the last is
        // reported as invalid, and enforcement is still requested once.
        Jobs.run(PolicyDnsReceiver.class, setPolicy("POLICY_DNS",
                new PolicyAttribute("BLACKLIST", "8.8.8.8", "2001:4860::8888", "not-an-ip")));
        assertEquals(1, logged("Invalid dns:"));
        assertEquals(1, logged("Invalid dns:not-an-ip"));
        assertEquals(1, logged("enforceDNSPolicy requested"));
    }

    // The issuer name is always CN=ca, and the subject is CN=ca or CN=user. The signature comes
    // from issuer's private key. Only a CA certificate gets the critical basic-constraints
    // extension marking it a CA.
    private static X509Certificate cert(KeyPair subject, KeyPair issuer, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=ca"),
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(ca ? "CN=ca" : "CN=user"), subject.getPublic());
        if (ca) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }
}
