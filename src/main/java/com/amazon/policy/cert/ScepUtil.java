/*
 * Runs one SCEP enrolment from a policy Bundle. It fills in a default alias and subject, makes a
 * new RSA key pair, and signs a self-signed identity certificate and a PKCS#10 request with it.
 * Both go to the server through jscep's Client. When a certificate is issued, it builds the chain
 * from the response and the CA certificates. It then packs key and chain into a PKCS#12 store
 * under a random password and starts ScepInstallService with the extras the installer reads.
 * Failures and pending results are only logged; nothing is returned.
 */
package com.amazon.policy.cert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.policy.receivers.ScepInstallService;
import com.amazon.policy.util.LogUtils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jscep.client.Client;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.OptimisticCertificateVerifier;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

/**
 * Enrols for a certificate at a SCEP server and hands the issued credentials, as PKCS#12, to
 * ScepInstallService. Runs on the caller's (worker) thread.
 */
public class ScepUtil {
    private static final String TAG = LogUtils.getTag(ScepUtil.class);

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Milliseconds in one day, used for the identity certificate's validity window on each side of
     * now.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public void onHandleIntent(Bundle bundle, Context context) {
        final String url = bundle.getString("scep.url");
        final String challenge = bundle.getString("scep.challenge");
        // A missing alias becomes a random UUID, so each such enrolment installs under a new name.
        String alias = bundle.getString("cert.alias");
        if (TextUtils.isEmpty(alias)) {
            alias = UUID.randomUUID().toString();
        }
        String subject = bundle.getString("scep.subject");
        // Without a subject the alias becomes the common name, so alias wifi-1 gives CN=wifi-1.
        if (TextUtils.isEmpty(subject)) {
            subject = "CN=" + alias;
        }
        // With no URL nothing is sent and no service is started; only the log line records it.
        if (TextUtils.isEmpty(url)) {
            LogUtils.loge(TAG, "No SCEP server url specified.");
            return;
        }

        try {
            // Registers the BC provider before jscep and the builders below look it up.
            PolicyCertUtil.bouncyCastle();
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            // The key pair is made fresh on every call; its private key leaves this method only
            // inside the PKCS#12 bytes given to the install service.
            final KeyPair keyPair = generator.generateKeyPair();
            // X500Principal throws IllegalArgumentException on a malformed subject, which lands in
            // the outer catch.
            final X500Principal name = new X500Principal(subject);

            // The identity that signs the request until the CA has issued a certificate.
            final ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                    .build(keyPair.getPrivate());
            final Date now = new Date();
            // The serial is the current time in milliseconds. Validity runs from one day before
            // now to one day after, and issuer and subject are both name, which makes the
            // certificate self-signed.
            final X509Certificate identity = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                            new Date(now.getTime() - DAY_MILLIS),
                            new Date(now.getTime() + DAY_MILLIS), name, keyPair.getPublic())
                            .build(signer));

            final PKCS10CertificationRequestBuilder requestBuilder =
                    new JcaPKCS10CertificationRequestBuilder(name, keyPair.getPublic());
            // The challenge is encoded as PrintableString when every character allows it and as
            // UTF8String otherwise; a challenge containing @ or _ needs UTF8String. A null
            // challenge adds no attribute.
            if (challenge != null) {
                final ASN1Encodable password = DERPrintableString.isPrintableString(challenge)
                        ? new DERPrintableString(challenge) : new DERUTF8String(challenge);
                requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                        password);
            }
            final PKCS10CertificationRequest request = requestBuilder.build(signer);

            // No CA fingerprint comes with the policy, so the CA certificate is taken as served.
            final Client client = new Client(new URL(url),
                    new DefaultCallbackHandler(new OptimisticCertificateVerifier()));
            LogUtils.logi(TAG, "Enrolling at SCEP server " + url);
            // The request is sent with the self-signed identity and its key; the response is
            // either failure, pending or issued.
            final EnrollmentResponse response = client.enrol(identity, keyPair.getPrivate(),
                    request);
            if (response.isFailure()) {
                LogUtils.loge(TAG, "SCEP enrolment failed: " + response.getFailInfo());
                return;
            }
            // Pending is handled like failure: the transaction id is only logged and the method
            // ends without installing anything.
            if (response.isPending()) {
                LogUtils.loge(TAG, "SCEP enrolment pending, transaction "
                        + response.getTransactionId() + "; no certificate installed.");
                return;
            }

            // The pool merges the response's certificates with the server's CA certificates,
            // without duplicates, as candidates for buildChain.
            final List<X509Certificate> pool = new ArrayList<>();
            addCertificates(pool, response.getCertStore());
            addCertificates(pool, client.getCaCertificate());
            final X509Certificate[] chain = buildChain(keyPair.getPublic(), pool);
            if (chain == null) {
                LogUtils.loge(TAG, "SCEP server issued no certificate for the request.");
                return;
            }

            // A random UUID string is the PKCS#12 password; it travels in the same intent as
            // scepPassword so the installer can open the store.
            final String password = UUID.randomUUID().toString();
            final KeyStore pkcs12 = KeyStore.getInstance("PKCS12", PolicyCertUtil.bouncyCastle());
            // load(null, null) initialises an empty store, which setKeyEntry requires.
            pkcs12.load(null, null);
            pkcs12.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            pkcs12.store(out, password.toCharArray());

            final Intent install = new Intent(context, ScepInstallService.class);
            install.putExtra("PKCS12", out.toByteArray());
            install.putExtra("scepPassword", password);
            install.putExtra("name", alias);
            // getBoolean defaults to false when the key is absent, so the credentials then belong
            // to the installing app's uid.
            install.putExtra("cert.type.wifi", bundle.getBoolean("cert.type.wifi"));
            // startService only queues the install, so the log below means the certificate was
            // issued, not that it was installed.
            context.startService(install);
            LogUtils.logi(TAG, "SCEP certificate issued for " + alias + ", installing.");
        } catch (Exception e) {
            LogUtils.loge(TAG, "SCEP enrolment failed.", e);
        }
    }

    private static void addCertificates(List<X509Certificate> pool, CertStore store)
            throws Exception {
        // getCertificates(null) returns every certificate in the store. Non-X.509 entries are
        // skipped, and pool.contains drops a CA certificate that appears in both sources.
        for (Certificate cert : store.getCertificates(null)) {
            if (cert instanceof X509Certificate && !pool.contains(cert)) {
                pool.add((X509Certificate) cert);
            }
        }
    }

    /**
     * The issued certificate (the one for our key) followed by its issuers found in the pool.
     */
    private static X509Certificate[] buildChain(PublicKey key, List<X509Certificate> pool) {
        final List<X509Certificate> chain = new ArrayList<>();
        for (X509Certificate cert : pool) {
            // The leaf is matched by public key, so the issued certificate is found whatever
            // subject the server put in it; the first match wins.
            if (cert.getPublicKey().equals(key)) {
                chain.add(cert);
                break;
            }
        }
        if (chain.isEmpty()) {
            return null;
        }
        X509Certificate last = chain.get(0);
        // The walk goes upward while the last certificate is not self-issued. For example, leaf,
        // intermediate, root stops at the root. Certificates already in the chain are never added
        // again, which also ends cycles.
        while (!last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate cert : pool) {
                if (!chain.contains(cert)
                        && cert.getSubjectX500Principal().equals(last.getIssuerX500Principal())
                        && verifies(last, cert)) {
                    issuer = cert;
                    break;
                }
            }
            // An issuer missing from the pool ends the walk, so a partial chain holding at least
            // the leaf is still returned.
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
            last = issuer;
        }
        return chain.toArray(new X509Certificate[0]);
    }

    /**
     * Any exception from verify, such as a bad signature or an unsupported algorithm, counts as
     * not issued by that certificate.
     */
    private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
