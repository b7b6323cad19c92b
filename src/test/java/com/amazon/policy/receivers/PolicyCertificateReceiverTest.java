/*
 * Drives the certificate policy service through install, delete and SCEP enrolment, building each
 * request as an INSERT action from ADMIN. run passes the intent to Jobs.run and collects the
 * single status broadcast sent back to the admin. Each test then checks the returned status bundle
 * and what landed in the platform KeyStore. Certificates and keys are made with Bouncy Castle. The
 * SCEP case uses a local stub server that accepts only its own challenge and then hands off to
 * ScepInstallService.
 */
package com.amazon.policy.receivers;

import static android.security.Credentials.CA_CERTIFICATE;
import static android.security.Credentials.USER_CERTIFICATE;
import static android.security.Credentials.USER_PRIVATE_KEY;
import static android.security.Credentials.convertFromPem;
import static android.security.Credentials.convertToPem;
import static com.amazon.policy.AmazonPolicyManager.*;
import static com.amazon.policy.cert.PolicyCredentialHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.security.KeyStore;

import com.amazon.devicecontrol.Jobs;
import com.amazon.policy.PolicyMetadata;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import stubs.scep.ScepServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyCertificateReceiverTest {
    /**
     * Status broadcasts are addressed to this component's package, which run checks.
     */
    private static final ComponentName ADMIN = new ComponentName("com.example.admin", "Admin");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the platform credential store, not java.security.KeyStore; its entries are keyed by
     * a credential prefix plus the alias.
     */
    private final KeyStore keyStore = KeyStore.getInstance();

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate for key signed with issuerKey; a CA names itself as issuer, others CN=CA. */
    private static X509Certificate cert(String subject, KeyPair key, KeyPair issuerKey, boolean ca)
            throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ca
                ? subject : "CN=CA"), BigInteger.ONE, new Date(0), new Date(4102444800000L),
                new X500Name(subject), key.getPublic());
        // The extension is always present and critical, with its CA flag taken from ca. The
        // install tests show that this flag decides between the CA and user prefixes.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
    }

    /**
     * Uses the same alternating layout as pairs. Byte arrays and booleans get typed puts and
     * everything else is cast to String, so any other type throws ClassCastException. An empty
     * call gives an empty bundle.
     */
    private static Bundle bundle(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof byte[]) bundle.putByteArray((String) pairs[i], (byte[]) value);
            else if (value instanceof Boolean) bundle.putBoolean((String) pairs[i], (Boolean) value);
            else bundle.putString((String) pairs[i], (String) value);
        }
        return bundle;
    }

    /** Runs the job with that metadata (none for a null key) and gives the one status it sent. */
    private Bundle run(String key, Bundle bundle) {
        // Earlier broadcasts are cleared so that the count below sees only this job's output.
        shadowOf(app).clearBroadcastIntents();
        // An INSERT from ADMIN is how the framework delivers an admin setting this policy.
        Intent intent = new Intent("com.amazon.policy.POLICY_CERTIFICATE")
                .putExtra("PolicyAction", "INSERT").putExtra("CALLING_ADMIN", ADMIN);
        if (key != null) intent.putExtra("policy-metadata", new PolicyMetadata(key, bundle));
        Jobs.run(PolicyCertificateReceiver.class, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A job that sends no broadcast returns null, which the SCEP test relies on when enrolment
        // is rejected.
        if (sent.isEmpty()) return null;
        // More than one status for a single job fails the test here.
        assertEquals(1, sent.size());
        Intent status = sent.get(0);
        assertEquals(ACTION_POLICY_STATUS, status.getAction());
        assertEquals(ADMIN.getPackageName(), status.getPackage());
        assertEquals("POLICY_CERTIFICATE", status.getStringExtra(EXTRA_POLICY_NAME));
        return status.getBundleExtra(EXTRA_POLICY_STATUS);
    }

    private static void assertStatus(String expected, Bundle status) {
        assertEquals(expected, status.getString(KEY_POLICY_CALLBACK_STATUS));
    }

    /**
     * Each call makes a new temp file, and the install tests check that the receiver deletes it.
     */
    private static File write(byte[] data) throws Exception {
        return Files.write(Files.createTempFile("cert", ".crt"), data).toFile();
    }

    @Test
    public void installsCertificateFilesPemAndDerAndDeletesThem() throws Exception {
        KeyPair caKey = keys();
        X509Certificate user = cert("CN=User", keys(), caKey, false), ca = cert("CN=CA", caKey, caKey, true);
        // The user certificate is written as PEM and the CA as DER, so both input formats are
        // parsed.
        File pem = write(convertToPem(user)), der = write(ca.getEncoded());
        assertStatus(STATUS_SUCCESS, run("INSTALL_CERT", bundle("cert.path", pem.getPath(), "cert.alias", "pem")));
        assertStatus(STATUS_SUCCESS, run("INSTALL_CERT", bundle("cert.path", der.getPath(), "cert.alias", "der")));
        // Both source files are gone after a successful install.
        assertFalse(pem.exists() || der.exists());
        // Entries are stored as PEM whatever the input format. The non-CA certificate lands under
        // USER_CERTIFICATE and the CA under CA_CERTIFICATE.
        assertArrayEquals(convertToPem(user), keyStore.get(USER_CERTIFICATE + "pem"));
        assertArrayEquals(convertToPem(ca), keyStore.get(CA_CERTIFICATE + "der"));
    }

    @Test
    public void installsCertBytesAndPkcs12ChainForWifi() throws Exception {
        KeyPair caKey = keys(), userKey = keys();
        X509Certificate ca = cert("CN=CA", caKey, caKey, true), user = cert("CN=User", userKey, caKey, false);
        // Raw DER bytes under CERT are installed just like a file.
        assertStatus(STATUS_SUCCESS, run("INSTALL_CERT", bundle("CERT", ca.getEncoded(), "cert.alias", "bytes")));
        assertArrayEquals(convertToPem(ca), keyStore.get(CA_CERTIFICATE + "bytes"));

        // A PKCS#12 store holds the user key with the chain user then CA, protected by the
        // password later passed as scepPassword.
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store, which must happen before entries can be
        // set.
        p12.load(null, null);
        p12.setKeyEntry("key", userKey.getPrivate(), "pw".toCharArray(), new Certificate[] {user, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, "pw".toCharArray());
        assertStatus(STATUS_SUCCESS, run("INSTALL_CERT", bundle("PKCS12", out.toByteArray(),
                "scepPassword", "pw", "cert.alias", "p12", "cert.type.wifi", true)));
        // With cert.type.wifi set, nothing goes to the default uid; the key, the user certificate
        // and the CA are each stored for WIFI_UID.
        assertFalse(keyStore.contains(USER_CERTIFICATE + "p12"));
        assertArrayEquals(userKey.getPrivate().getEncoded(), keyStore.get(USER_PRIVATE_KEY + "p12", Process.WIFI_UID));
        assertArrayEquals(convertToPem(user), keyStore.get(USER_CERTIFICATE + "p12", Process.WIFI_UID));
        assertArrayEquals(convertToPem(ca), keyStore.get(CA_CERTIFICATE + "p12", Process.WIFI_UID));
    }

    @Test
    public void deleteRemovesWhatWasInstalledUnderTheAlias() throws Exception {
        KeyPair key = keys();
        // Signed with its own key but not a CA, so it lands under USER_CERTIFICATE.
        run("INSTALL_CERT", bundle("CERT", cert("CN=User", key, key, false).getEncoded(), "cert.alias", "gone"));
        assertTrue(keyStore.contains(USER_CERTIFICATE + "gone"));
        assertStatus(STATUS_SUCCESS, run("DELETE_CERT", bundle("cert.alias", "gone")));
        assertFalse(keyStore.contains(USER_CERTIFICATE + "gone"));
    }

    @Test
    public void failuresAreSentToTheAdmin() throws Exception {
        // Even with no metadata, the job still sends a failure status, carrying an explanatory
        // message.
        Bundle none = run(null, null);
        assertStatus(STATUS_FAILURE, none);
        assertEquals("No metadata from admin", none.getString(KEY_POLICY_CALLBACK_MESSAGE));
        // Each of these fails: an alias with no certificate source, a missing file, a two-byte
        // file that holds no certificate, and a delete without an alias.
        assertStatus(STATUS_FAILURE, run("INSTALL_CERT", bundle("cert.alias", "empty")));
        assertStatus(STATUS_FAILURE, run("INSTALL_CERT", bundle("cert.path", "/nonexistent/x.crt")));
        assertStatus(STATUS_FAILURE, run("INSTALL_CERT", bundle("cert.path", write(new byte[] {1, 2}).getPath())));
        assertStatus(STATUS_FAILURE, run("DELETE_CERT", bundle()));
    }

    @Test
    public void scepEnrolsWithTheChallengeAndInstallsTheIssuedKey() throws Exception {
        // The stub server accepts enrolment only with this challenge.
        ScepServer server = new ScepServer("secret");
        try {
            String url = server.start();
            // A wrong challenge sends no status and starts no install service. The server's
            // rejection shows up in the log as badRequest.
            assertNull(run("SCEP", bundle("scep.url", url, "scep.challenge", "wrong", "cert.alias", "scep")));
            assertNull(shadowOf(app).getNextStartedService());
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("badRequest")));

            run("SCEP", bundle("scep.url", url, "scep.challenge", "secret", "scep.subject", "CN=Device",
                    "cert.alias", "scep"));
            // A correct challenge ends by starting the install service rather than storing the key
            // directly, and running that service completes the install.
            Intent install = shadowOf(app).getNextStartedService();
            assertEquals(ScepInstallService.class.getName(), install.getComponent().getClassName());
            Jobs.run(ScepInstallService.class, install);
        } finally {
            // The server is stopped in finally, so a failing assertion cannot leave it running.
            // The checks below read only the keystore and the CA certificate the server already
            // holds.
            server.stop();
        }
        assertTrue(keyStore.contains(USER_PRIVATE_KEY + "scep"));
        assertArrayEquals(convertToPem(server.getCaCertificate()), keyStore.get(CA_CERTIFICATE + "scep"));
        // The issued certificate carries the subject requested in scep.subject.
        assertEquals("CN=Device", convertFromPem(keyStore.get(USER_CERTIFICATE + "scep")).get(0)
                .getSubjectX500Principal().getName());
    }
}
