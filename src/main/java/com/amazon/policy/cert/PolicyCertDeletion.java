/*
 * Removes every credential-store entry for an alias by trying each key prefix the installer uses,
 * under both this process's uid and the Wi-Fi uid. It therefore needs no record of how the alias
 * was installed. The result is a success Bundle if at least one entry was deleted and a failure
 * Bundle otherwise.
 */
package com.amazon.policy.cert;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.security.Credentials;
import android.security.KeyStore;

import com.amazon.policy.util.LogUtils;

/**
 * Deletes what AmazonCertInstaller stored under an alias, for the app and for Wi-Fi.
 */
public class PolicyCertDeletion {
    private static final String TAG = LogUtils.getTag(PolicyCertDeletion.class);

    private static final String[] PREFIXES = {
            Credentials.USER_PRIVATE_KEY, Credentials.USER_CERTIFICATE, Credentials.CA_CERTIFICATE
    };
    private static final int[] UIDS = { KeyStore.UID_SELF, Process.WIFI_UID };

    /** The credential store is the process's own; the context is not needed. */
    public PolicyCertDeletion(Context context) {
    }

    /**
     * All six combinations are tried (2 uids × 3 prefixes), with contains skipping absent entries.
     * Because of the |=, deleted stays true once any delete succeeds, so an alias holding only a
     * user certificate under the Wi-Fi uid still reports success.
     */
    public Bundle execute(String alias) {
        final KeyStore keyStore = KeyStore.getInstance();
        boolean deleted = false;
        for (int uid : UIDS) {
            for (String prefix : PREFIXES) {
                if (keyStore.contains(prefix + alias, uid)) {
                    deleted |= keyStore.delete(prefix + alias, uid);
                }
            }
        }
        if (!deleted) {
            LogUtils.loge(TAG, "No certificate stored as " + alias);
            return PolicyCredentialHelper.setFailureCallbackBundle(
                    "No certificate found for alias " + alias);
        }
        LogUtils.logi(TAG, "Deleted certificate " + alias);
        return PolicyCredentialHelper.setSuccessCallbackBundle("Certificate deleted: " + alias);
    }
}
