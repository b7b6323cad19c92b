/*
 * Helpers around certificate files and the BouncyCastle provider. getInstallFromFileBundle reads a
 * file, works out whether it holds an X.509 certificate or a PKCS#12 store, and fills the same
 * extras the installer reads. bouncyCastle lazily registers the provider used for PKCS#12 and SCEP
 * work, and deleteFile removes a file, logging when it cannot.
 */
package com.amazon.policy.cert;

import android.content.Intent;

import com.amazon.policy.util.LogUtils;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PolicyCertUtil {
    private static final String TAG = LogUtils.getTag(PolicyCertUtil.class);

    private PolicyCertUtil() {
    }

    /**
     * Reads a certificate file into the install intent: an X.509 certificate (DER or PEM) as
     * "CERT" (DER bytes), a PKCS#12 file as "PKCS12" (its bytes). False when it is neither.
     */
    public static boolean getInstallFromFileBundle(Intent intent, File file) {
        final byte[] data;
        try {
            data = readFile(file);
        } catch (IOException e) {
            LogUtils.loge(TAG, "Cannot read cert file " + file, e);
            return false;
        }
        // X.509 is tried first; any parse failure falls through to the PKCS#12 check instead of
        // returning false.
        try {
            final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
            // getEncoded re-encodes the parsed certificate as DER, so a PEM file also ends up as
            // DER bytes in CERT.
            intent.putExtra("CERT", cert.getEncoded());
            LogUtils.logd(TAG, "Cert file holds an X.509 certificate");
            return true;
        } catch (Exception e) {
            LogUtils.logd(TAG, "Cert file is not an X.509 certificate");
        }
        try {
            // Parsing as a Pfx checks only the outer ASN.1 structure; no password is needed, and
            // the original bytes are passed on unchanged.
            Pfx.getInstance(ASN1Primitive.fromByteArray(data));
            intent.putExtra("PKCS12", data);
            LogUtils.logd(TAG, "Cert file holds a PKCS#12 store");
            return true;
        } catch (Exception e) {
            LogUtils.logd(TAG, "Cert file is not a PKCS#12 store");
        }
        return false;
    }

    public static boolean deleteFile(File file) {
        final boolean deleted = file.delete();
        if (!deleted) {
            LogUtils.logw(TAG, "Cannot delete " + file);
        }
        return deleted;
    }

    /**
     * The BouncyCastle provider, registered as "BC" when no provider of that name is (jscep asks
     * for it by name; the PKCS#12 stores use it).
     */
    static synchronized Provider bouncyCastle() {
        // The method is synchronized so the null check and addProvider happen as one step across
        // threads, and every caller gets the same registered instance.
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }

    private static byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file length up front. readFully either fills it completely
        // or throws EOFException, for example if the file shrinks between the two calls.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}
