/*
 * Adds, updates or removes saved Wi-Fi networks using Bundle entries named "wifi.*".
 * updateWifiConfig quotes the SSID and reuses the saved network with that quoted SSID, or creates
 * a new one. It then runs the loaders in a fixed order, each writing part of the
 * WifiConfiguration. Finally it adds or updates the network, may enable or disable it, and saves.
 * removeWifiNetwork finds the network by the same quoted SSID and forgets it.
 */
package com.amazon.policy.util;

import android.net.IpConfiguration;
import android.net.ProxyProperties;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

public class PolicyWifiUtils {
    private static final String TAG = LogUtils.getTag(PolicyWifiUtils.class);

    /**
     * Throws when the SSID is missing. Returns false when adding, updating or the requested state
     * change fails; otherwise returns the result of saveConfiguration.
     */
    public static boolean updateWifiConfig(WifiManager wifiMgr, Bundle data) throws Exception {
        List<WifiConfiguration> wifiConfigList;
        boolean newWifi = false;
        boolean forceWifiStateChange = false;

        // This runs first so that a missing SSID throws before anything is looked up or changed.
        String strSsid = getSsid(data);

        WifiConfiguration wcIn = null;
        wifiConfigList = wifiMgr.getConfiguredNetworks();
        // The match is made on the quoted form, so the SSIDs of saved networks are expected to be
        // stored with quotes.
        int nIndex = findConfiguredNetworks(strSsid, wifiConfigList);
        if (nIndex == -1) {
            wcIn = new WifiConfiguration();
            newWifi = true;
            LogUtils.logd(TAG, "New WIFI configuration is created for  " + strSsid);
        } else {
            wcIn = wifiConfigList.get(nIndex);
        }
        wcIn.SSID = strSsid;

        // The order matters for key management. loadKeyMgmt clears it and sets the requested bits.
        // When WEP keys are given, loadWepKeys clears it again and sets only NONE.
        // loadEnterpriseFields then adds WPA_EAP and IEEE8021X when an EAP method is set. So a
        // request with WPA_PSK and WEP keys ends up with NONE alone.
        loadProxySettings(data, wcIn);
        loadPassword(data, wcIn);
        loadProtocol(data, wcIn);
        loadKeyMgmt(data, wcIn);
        loadHiddenSSid(data, wcIn);
        loadWepKeys(data, wcIn);
        loadGroupCipher(data, wcIn);
        loadEnterpriseFields(data, wcIn);

        // Status changes only when the entry is present, and the flag records that a state change
        // must follow the add or update.
        if (data.containsKey("wifi.status")) {
            int wifiStatus = getStatus(data);
            wcIn.status = wifiStatus;
            LogUtils.logv(TAG, "Wifi_status changed " + wifiStatus);
            forceWifiStateChange = true;
        }

        // apply
        LogUtils.logd(TAG, "To use configuration: " + wcIn.toString());

        // nRes becomes the network id returned by addNetwork or updateNetwork, where -1 means
        // failure. That id is what enableNetwork, connect and disableNetwork act on.
        int nRes = -1;
        if (newWifi) {
            nRes = wifiMgr.addNetwork(wcIn);
            if (nRes == -1) {
                LogUtils.loge(TAG, "Failed to add new WIFI network " + wcIn.SSID);
                return false;
            } else {
                LogUtils.logv(TAG, "Added new WIFI network with id=" + nRes + " for ssid="
                        + wcIn.SSID);
            }
        } else {
            nRes = wifiMgr.updateNetwork(wcIn);
            if (nRes == -1) {
                LogUtils.loge(TAG, "Failed to update network " + wcIn.SSID);
                return false;
            } else {
                LogUtils.logv(TAG, "Updated  network with id=" + nRes + " for ssid=" + wcIn.SSID);
            }
        }

        if (forceWifiStateChange) {
            boolean stateChangeResult = true;
            // Only ENABLED and DISABLED trigger a call. CURRENT leaves stateChangeResult true, so
            // the code goes straight on to save.
            if (wcIn.status == WifiConfiguration.Status.ENABLED) {
                // Passing false leaves the other networks enabled. connect is then called whatever
                // enableNetwork returned, with no listener.
                stateChangeResult = wifiMgr.enableNetwork(nRes, false);
                LogUtils.logi(TAG, String.format("is Wifi %d enabled:%s", nRes, stateChangeResult));

                wifiMgr.connect(nRes, null);
            } else if (wcIn.status == WifiConfiguration.Status.DISABLED) {
                stateChangeResult = wifiMgr.disableNetwork(nRes);
                LogUtils.logi(TAG, String.format("is Wifi %d disabled: %s", nRes, stateChangeResult));
            }

            if (!stateChangeResult) {
                return false;
            }
        }

        return wifiMgr.saveConfiguration();
    }

    /**
     * Loads the EAP method, phase 2 method, identities, password, certificate aliases and
     * certificate contents into the enterprise config.
     *
     * @param data
     * @param wcIn
     */
    private static void loadEnterpriseFields(Bundle data, WifiConfiguration wcIn) {

        // Defaults to null so that the absence of this entry can be detected.
        String eapMethod = data.getString("wifi.enterprise.eap", null);

        if (eapMethod != null) {
            // The EAP method may be given as a number or as a name.
            try {
                // For example, "1" sets method 1. A non-numeric value is looked up by name in
                // Eap.strings, and an unknown name passes -1.
                wcIn.enterpriseConfig.setEapMethod(Integer.valueOf(eapMethod));
            } catch (NumberFormatException e) {
                LogUtils.logi(TAG, "Check if EAP name is present as string");
                wcIn.enterpriseConfig.setEapMethod(getStringIndex(
                        WifiEnterpriseConfig.Eap.strings, eapMethod, -1));
            }
        }

        // This checks the method now held in enterpriseConfig, so an existing network with a
        // stored EAP method gets these bits even when no "wifi.enterprise.eap" entry is given. The
        // bits are added to whatever loadKeyMgmt and loadWepKeys left.
        if (wcIn.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE) {
            // Enterprise networks use WPA-EAP and IEEE 802.1X key management.
            wcIn.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
            wcIn.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
        }

        String phase2Method = data.getString("wifi.enterprise.phase2", null);

        // Default to no phase 2 method; it may be given as a number or as a name.
        wcIn.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        // An unknown phase 2 name falls back to NONE, while an unknown EAP name passes -1.
        if (phase2Method != null) {
            try {
                wcIn.enterpriseConfig.setPhase2Method(Integer.valueOf(phase2Method));
            } catch (NumberFormatException e) {
                LogUtils.loge(TAG, "Check if Phase2 name is present as string");
                wcIn.enterpriseConfig.setPhase2Method(getStringIndex(
                        WifiEnterpriseConfig.Phase2.strings, phase2Method,
                        WifiEnterpriseConfig.Phase2.NONE));
            }
        }

        String identity = data.getString("wifi.enterprise.identity", null);
        // These setters are called even when the entry is absent. They then receive null instead
        // of leaving the stored value untouched.
        wcIn.enterpriseConfig.setIdentity(identity);

        String anonymousIdentity = data.getString("wifi.enterprise.anonymous_identity", null);
        wcIn.enterpriseConfig.setAnonymousIdentity(anonymousIdentity);

        String password = data.getString("wifi.enterprise.password", null);
        wcIn.enterpriseConfig.setPassword(password);

        String clientCert = data.getString("wifi.enterprise.client_cert", null);
        wcIn.enterpriseConfig.setClientCertificateAlias(clientCert);

        String caCert = data.getString("wifi.enterprise.ca_cert", null);

        wcIn.enterpriseConfig.setCaCertificateAlias(caCert);
        // The certificate contents are applied after the aliases.
        loadEnterpriseCertificate(data, wcIn);
    }

    /**
     * A CA certificate is set when its bytes are present. If parsing fails, readCertificate
     * returns null and that null is set. A client certificate is installed only when both it and
     * the private key parse. The key must be PKCS#8 encoded, and its algorithm defaults to "RSA".
     */
    private static void loadEnterpriseCertificate(Bundle data, WifiConfiguration wcIn) {
        // Load CA certificate
        final byte[] byteCaContent = data.getByteArray("wifi.enterprise.ca_cert_content");
        if ((byteCaContent != null) && (byteCaContent.length > 0)) {
            X509Certificate caCert = readCertificate(byteCaContent);
            wcIn.enterpriseConfig.setCaCertificate(caCert);
            LogUtils.logd(TAG, "CA certificate set successfully");
        }

        // Load client certificate.
        final byte[] byteClientCertAndKeyContent = data
                .getByteArray("wifi.enterprise.client_cert_content");
        if ((byteClientCertAndKeyContent != null) && (byteClientCertAndKeyContent.length > 0)) {
            X509Certificate clientCert = readCertificate(byteClientCertAndKeyContent);

            // Load private key.
            PrivateKey userKey = null;
            byte[] byteKeyContent = data.getByteArray("wifi.enterprise.private_key");
            if ((byteKeyContent != null) && (byteKeyContent.length > 0)) {
                try {
                    String cryptoAlgorithm = data.getString(
                            "wifi.enterprise.private_key_algorithm", "RSA");

                    // An unknown algorithm name or unparseable key bytes throw here. The catch
                    // turns that into a logged error and a null key.
                    final KeyFactory keyFactory = KeyFactory.getInstance(cryptoAlgorithm);
                    userKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(byteKeyContent));
                } catch (Exception e) {
                    LogUtils.loge(TAG, "Invalid private key.", e);
                    userKey = null;
                }
            }

            // Set client certificate.
            if ((clientCert != null) && (userKey != null)) {
                // With a missing or invalid certificate or key, nothing is installed and
                // processing continues without an error being thrown.
                wcIn.enterpriseConfig.setClientKeyEntry(userKey, clientCert);
                LogUtils.logd(TAG, "Client certificate an private key set successfully");
            }
        }
    }

    /**
     * Parses X.509 bytes, either DER or PEM, and returns null after logging when the bytes are not
     * a valid certificate.
     */
    private static X509Certificate readCertificate(byte[] data) {
        final X509Certificate cert;
        try {
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            LogUtils.loge(TAG, "Invalid cert.", e);
            return null;
        }
        return cert;
    }

    private static void loadWepKeys(Bundle data, WifiConfiguration wcIn) {
        // This has an effect only when at least one key is given. An absent or empty list leaves
        // the WEP settings and key management as they were.
        List<String> wepKeys = data.getStringArrayList("wifi.wep.keys");
        if ((wepKeys != null) && !wepKeys.isEmpty()) {
            wcIn.allowedKeyManagement.clear();
            wcIn.allowedAuthAlgorithms.clear();

            int maxLength = WifiConfiguration.wepKeyVarNames.length;
            // A fresh array replaces any stored keys, so slots that are not filled stay null.
            wcIn.wepKeys = new String[maxLength];
            int index = 0;

            for (String wepKey : wepKeys) {
                // With N slots, only the first N keys are kept and the rest are dropped.
                if (index < maxLength) {
                    wcIn.wepKeys[index++] = wepKey;
                } else {
                    break;
                }
            }
            // WEP networks use no key management, and both open and shared authentication are
            // allowed.
            wcIn.allowedKeyManagement.set(KeyMgmt.NONE);
            wcIn.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
            wcIn.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
        }
    }

    private static void loadHiddenSSid(Bundle data, WifiConfiguration wcIn) {
        // The value is set only when the entry is present, so an absent entry keeps the stored
        // flag.
        if (data.containsKey("wifi.ssid.hidden")) {
            boolean hiddenSsid = data.getBoolean("wifi.ssid.hidden", false);
            wcIn.hiddenSSID = hiddenSsid;
        }
    }

    /**
     * Any value other than CURRENT, DISABLED or ENABLED is turned into DISABLED; an unrecognised
     * number, for instance, gives DISABLED.
     */
    private static int getStatus(Bundle data) {
        int wifiStatus = data.getInt("wifi.status", WifiConfiguration.Status.DISABLED);
        switch (wifiStatus) {
            case WifiConfiguration.Status.CURRENT:
            case WifiConfiguration.Status.DISABLED:
            case WifiConfiguration.Status.ENABLED:
                break;
            default:
                wifiStatus = WifiConfiguration.Status.DISABLED;
        }
        return wifiStatus;
    }

    private static void loadPassword(Bundle data, WifiConfiguration wcIn) {
        String password = data.getString("wifi.password", null);
        // An absent or empty password leaves the stored key. Otherwise it is quoted, so "secret"
        // is stored as "\"secret\"".
        if (!TextUtils.isEmpty(password)) {
            wcIn.preSharedKey = getQuotedString(password);
        }
    }

    private static void loadGroupCipher(Bundle data, WifiConfiguration wcIn) {
        int[] groupCipher = data.getIntArray("wifi.group.cipher");
        // The set is cleared first, so a missing array leaves no group ciphers allowed. Values
        // outside the four listed ones are ignored.
        wcIn.allowedGroupCiphers.clear();
        if (groupCipher != null && groupCipher.length != 0) {
            for (int bit : groupCipher) {
                switch (bit) {
                    case GroupCipher.WEP40:
                    case GroupCipher.WEP104:
                    case GroupCipher.TKIP:
                    case GroupCipher.CCMP:
                        wcIn.allowedGroupCiphers.set(bit);
                        break;
                }
            }
        }
    }

    private static void loadProtocol(Bundle data, WifiConfiguration wcIn) {
        int[] protocol = data.getIntArray("wifi.protocol");
        // The set is cleared first, so a missing array leaves no protocols allowed. Values other
        // than WPA and RSN are ignored.
        wcIn.allowedProtocols.clear();
        if (protocol != null && protocol.length != 0) {
            for (int bit : protocol) {
                switch (bit) {
                    case Protocol.WPA:
                    case Protocol.RSN:
                        wcIn.allowedProtocols.set(bit);
                        break;
                }
            }
        }
    }

    private static void loadKeyMgmt(Bundle data, WifiConfiguration wcIn) {
        int[] keyMgmt = data.getIntArray("wifi.key.management");
        // The set is cleared even when the array is missing, so no key management stays allowed
        // unless a later loader sets some.
        wcIn.allowedKeyManagement.clear();
        if (keyMgmt == null || keyMgmt.length == 0) return;
        for (int bit : keyMgmt) {
            switch (bit) {
                case KeyMgmt.NONE:
                case KeyMgmt.WPA_PSK:
                case KeyMgmt.WPA_EAP:
                case KeyMgmt.IEEE8021X:
                    wcIn.allowedKeyManagement.set(bit);
                    break;
            }
        }
    }

    private static void loadProxySettings(Bundle data, WifiConfiguration wcIn) {
        String proxyHost = data.getString("wifi.proxy.host", null);
        String pacFileUrl = data.getString("wifi.proxy.auto.config", null);

        // The proxy given here replaces the stored one. A PAC URL wins over a host, the port
        // defaults to 80, and DHCP is set only when there is no proxy.
        try {
            if (!TextUtils.isEmpty(pacFileUrl)) {
                ProxyProperties proxy = new ProxyProperties(pacFileUrl);
                wcIn.setProxy(IpConfiguration.ProxySettings.PAC, proxy);
            } else if (!TextUtils.isEmpty(proxyHost)) {
                // The port is used only for a host proxy and defaults to 80 when absent.
                int proxyPort = data.getInt("wifi.proxy.port", 80);
                wcIn.setProxy(IpConfiguration.ProxySettings.STATIC, new ProxyProperties(proxyHost, proxyPort, ""));
            } else {
                wcIn.setProxy(IpConfiguration.ProxySettings.NONE, null);
                wcIn.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
            }

        } catch (Exception e) {
            // A failure is only logged, so updateWifiConfig goes on with the remaining loaders.
            LogUtils.loge(TAG, "Error in setting proxy:", e);
        }
    }

    private static String getSsid(Bundle data) throws Exception {
        String strSsid = data.getString("wifi.ssid");
        if (TextUtils.isEmpty(strSsid)) {
            // This checked exception is passed on to the caller of updateWifiConfig.
            throw new Exception("Error: Invalid WIFI configuration, SSID is missing.");
        }

        strSsid = getQuotedString(strSsid);
        LogUtils.logv(TAG, "SSID is " + strSsid);
        return strSsid;
    }

    /**
     * Returns false when the SSID is missing, when no saved network matches it, or when forget
     * throws. forget reports its result to the listener, so a true return reflects only
     * saveConfiguration.
     */
    public static boolean removeWifiNetwork(WifiManager wifiMgr, Bundle data) {
        String strSsid = data.getString("wifi.ssid");

        if (TextUtils.isEmpty(strSsid)) {
            LogUtils.loge(TAG, "Invalid WIFI request: ssid is not included.");
            return false;
        }

        strSsid = getQuotedString(strSsid);
        LogUtils.logv(TAG, "Quoted ssid is " + strSsid);

        List<WifiConfiguration> wifiConfigList = wifiMgr.getConfiguredNetworks();
        int nIndex = findConfiguredNetworks(strSsid, wifiConfigList);
        if (nIndex == -1) {
            LogUtils.loge(TAG, "WIFI network " + strSsid + " doesn't exist for removing.");
            return false;
        }

        try {
            wifiMgr.forget(wifiConfigList.get(nIndex).networkId, new PolicyWifiActionListener());
        } catch (Exception e) {
            LogUtils.loge(TAG, "Failed to forget WIFI network of " + strSsid, e);
            return false;
        }

        return wifiMgr.saveConfiguration();
    }

    public static String getQuotedString(String strSsid) {
        // For example, MyNet becomes "MyNet". Nothing is escaped, and a value that already has
        // quotes gets a second pair.
        return String.format("\"%s\"", strSsid);
    }

    /**
     * The match is exact and case-sensitive. This returns the position of the first match, or -1
     * when the list is null or nothing matches.
     */
    private static int findConfiguredNetworks(String SSID, List<WifiConfiguration> list) {
        if (null != list) {
            for (WifiConfiguration w : list) {
                if (w.SSID.equals(SSID)) {
                    return list.indexOf(w);
                }
            }
        }
        return -1;
    }

    /**
     * A linear search that returns the first position whose entry equals toBeFound. For ["A","B"],
     * "B" gives 1, while "C", null or an empty string gives defaultValue.
     */
    private static int getStringIndex(String[] arr, String toBeFound, int defaultValue) {
        if (!TextUtils.isEmpty(toBeFound)) {
            for (int i = 0; i < arr.length; i++) {
                if (toBeFound.equals(arr[i])) {
                    return i;
                }
            }
        }

        return defaultValue;
    }
}
