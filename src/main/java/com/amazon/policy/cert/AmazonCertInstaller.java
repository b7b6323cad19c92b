/*
 * Installs a credential described by an intent into the platform credential store. onHandleIntent
 * first checks that a name is given and that the store is unlocked. It then picks the owning uid
 * and dispatches to installCertificate for a single certificate or to installPkcs12 for a
 * password-protected PKCS#12 store. Every outcome, including a thrown exception, becomes a status
 * Bundle from PolicyCredentialHelper, so callers always get a Bundle and never an exception.
 * Entries are keyed by a Credentials prefix plus the name, the same layout PolicyCertDeletion
 * later removes.
 */
package com.amazon.policy.cert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.security.Credentials;
import android.security.KeyStore;
import android.text.TextUtils;

import com.amazon.policy.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Installs the certificate or PKCS#12 store of a KeyChain-style install intent ("name", "CERT",
 * "PKCS12", "scepPassword", "cert.type.wifi") into the credential store. Certificates are stored
 * PEM-encoded, private keys as PKCS#8 DER, as the platform's certificate installer did.
 */
public class AmazonCertInstaller {
    private static final String TAG = LogUtils.getTag(AmazonCertInstaller.class);

    /**
     * Returns a success or failure Bundle and never throws: exceptions from parsing or storing are
     * caught below and reported with their message.
     */
    public Bundle onHandleIntent(Intent intent, Context context) {
        final String name = intent.getStringExtra("name");
        if (TextUtils.isEmpty(name)) {
            return failure("No certificate name specified");
        }
        final KeyStore keyStore = KeyStore.getInstance();
        // The lock state is checked before any parsing, so a locked store fails fast with its own
        // message.
        if (keyStore.state() != KeyStore.State.UNLOCKED) {
            return failure("Credential storage is locked");
        }
        // With cert.type.wifi set, the entries are owned by the Wi-Fi system uid instead of this
        // process; a missing extra defaults to false.
        final int uid = intent.getBooleanExtra("cert.type.wifi", false)
                ? Process.WIFI_UID : KeyStore.UID_SELF;
        try {
            final byte[] cert = intent.getByteArrayExtra("CERT");
            final byte[] pkcs12 = intent.getByteArrayExtra("PKCS12");
            // CERT wins when both extras are present; PKCS12 is read only when CERT is absent.
            if (cert != null) {
                return installCertificate(keyStore, name, cert, uid);
            } else if (pkcs12 != null) {
                return installPkcs12(keyStore, name, pkcs12, intent.getStringExtra("scepPassword"),
                        uid);
            }
            return failure("Neither certificate nor PKCS12 content is specified");
        } catch (Exception e) {
            LogUtils.loge(TAG, "Cannot install cert " + name, e);
            return failure("Invalid certificate: " + e.getMessage());
        }
    }

    private Bundle installCertificate(KeyStore keyStore, String name, byte[] data, int uid)
            throws Exception {
        // A parse failure throws CertificateException, which the catch in onHandleIntent reports
        // as Invalid certificate.
        final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
        // getBasicConstraints returns -1 for a non-CA certificate and the path length limit (0 or
        // more) for a CA. So a root without a limit (Integer.MAX_VALUE) goes under the CA prefix,
        // and an end-entity certificate goes under the user prefix.
        final boolean isCa = cert.getBasicConstraints() >= 0;
        final String key = (isCa ? Credentials.CA_CERTIFICATE : Credentials.USER_CERTIFICATE) + name;
        // put reports failure through its return value rather than an exception, so the result
        // must be checked here.
        if (!keyStore.put(key, Credentials.convertToPem(cert), uid, KeyStore.FLAG_ENCRYPTED)) {
            return failure("Failed to store certificate " + name);
        }
        LogUtils.logi(TAG, String.format("Installed %s certificate %s", isCa ? "CA" : "user", name));
        return PolicyCredentialHelper.setSuccessCallbackBundle("Certificate installed: " + name);
    }

    private Bundle installPkcs12(KeyStore keyStore, String name, byte[] data, String password,
            int uid) throws Exception {
        // A missing scepPassword becomes an empty char array, so load and getKey always get a
        // non-null password.
        final char[] pw = password == null ? new char[0] : password.toCharArray();
        // The BouncyCastle provider is requested explicitly; bouncyCastle() registers it first if
        // needed.
        final java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12",
                PolicyCertUtil.bouncyCastle());
        p12.load(new ByteArrayInputStream(data), pw);

        PrivateKey privateKey = null;
        Certificate[] chain = null;
        // Only the first alias holding a private key is used; certificate-only entries are
        // skipped, and later key entries are ignored because of the break.
        for (Enumeration<String> aliases = p12.aliases(); aliases.hasMoreElements();) {
            final String alias = aliases.nextElement();
            if (p12.isKeyEntry(alias)) {
                final Key key = p12.getKey(alias, pw);
                if (key instanceof PrivateKey) {
                    privateKey = (PrivateKey) key;
                    chain = p12.getCertificateChain(alias);
                    break;
                }
            }
        }
        // A key without a chain, or with an empty one, is refused because chain[0] is needed as
        // the user certificate.
        if (privateKey == null || chain == null || chain.length == 0) {
            return failure("No private key and certificate in PKCS12");
        }

        // Because of &&, the certificate is written only if the key write succeeded; the key is
        // stored as getEncoded() output, which for a private key is PKCS#8 DER.
        boolean stored = keyStore.put(Credentials.USER_PRIVATE_KEY + name, privateKey.getEncoded(),
                uid, KeyStore.FLAG_ENCRYPTED)
                && keyStore.put(Credentials.USER_CERTIFICATE + name,
                        Credentials.convertToPem(chain[0]), uid, KeyStore.FLAG_ENCRYPTED);
        // Everything after the leaf is stored as one PEM blob under the CA prefix. For example, a
        // chain of leaf, intermediate and root gives one user certificate and a two-certificate CA
        // entry.
        if (stored && chain.length > 1) {
            stored = keyStore.put(Credentials.CA_CERTIFICATE + name,
                    Credentials.convertToPem(Arrays.copyOfRange(chain, 1, chain.length)), uid,
                    KeyStore.FLAG_ENCRYPTED);
        }
        if (!stored) {
            return failure("Failed to store PKCS12 credentials " + name);
        }
        // chain.length counts the leaf too, so the three-certificate example logs 3.
        LogUtils.logi(TAG, String.format("Installed key and %d certificate(s) as %s", chain.length,
                name));
        return PolicyCredentialHelper.setSuccessCallbackBundle("Certificate installed: " + name);
    }

    /**
     * Logs the message and wraps the same text in a failure Bundle, so every failure path both
     * logs and reports it.
     */
    private static Bundle failure(String message) {
        LogUtils.loge(TAG, message);
        return PolicyCredentialHelper.setFailureCallbackBundle(message);
    }
}
