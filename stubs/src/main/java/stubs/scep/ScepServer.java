// Stand-in SCEP server for tests and tries: a small certificate authority on jscep's ScepServlet in
// embedded Jetty, bound to 127.0.0.1 on a free port (port 0). It makes its own CA key and
// self-signed certificate at start, answers GetCACaps and GetCACert, and signs a PKCS#10 request
// whose challenge password matches the one it was started with (others fail with badRequest).
// main(String[] args) starts it with the challenge args[0] and prints its URL.
package stubs.scep;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ScepServer {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final X500Name mCaName = new X500Name("CN=Stand-in SCEP CA");
    private final String mChallenge;
    private final KeyPair mCaKeys;
    private final X509Certificate mCaCert;
    private final AtomicLong mSerial = new AtomicLong(System.currentTimeMillis());
    private final Server mJetty = new Server();

    public ScepServer(String challenge) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        mChallenge = challenge;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mCaKeys = generator.generateKeyPair();
        mCaCert = sign(mCaName, mCaKeys.getPublic(), true);
    }

    /** Starts Jetty on 127.0.0.1 and a free port; returns the SCEP URL. */
    public String start() throws Exception {
        ServerConnector connector = new ServerConnector(mJetty);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        mJetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Servlet()), "/scep");
        mJetty.setHandler(context);
        mJetty.start();
        return "http://127.0.0.1:" + connector.getLocalPort() + "/scep";
    }

    public X509Certificate getCaCertificate() {
        return mCaCert;
    }

    public void stop() throws Exception {
        mJetty.stop();
    }

    /** A certificate for the subject's key, issued and signed by the CA. */
    private X509Certificate sign(X500Name subject, PublicKey key, boolean ca) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(mCaName,
                BigInteger.valueOf(mSerial.incrementAndGet()), new Date(now.getTime() - DAY_MILLIS),
                new Date(now.getTime() + 365 * DAY_MILLIS), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(mCaKeys.getPrivate())));
    }

    private String challengeOf(PKCS10CertificationRequest csr) {
        Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        if (attributes.length == 0) {
            return null;
        }
        return ((ASN1String) attributes[0].getAttrValues().getObjectAt(0)).getString();
    }

    private class Servlet extends ScepServlet {
        @Override
        protected Set<Capability> doCapabilities(String identifier) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES,
                    Capability.SCEP_STANDARD);
        }

        @Override
        protected List<X509Certificate> doGetCaCertificate(String identifier) {
            return Collections.singletonList(mCaCert);
        }

        @Override
        protected List<X509Certificate> getNextCaCertificate(String identifier) {
            // Always empty, and doCapabilities does not advertise GetNextCACert, so this CA offers
            // no rollover certificate.
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial)
                throws Exception {
            // GetCert always fails with badCertId: issued certificates are not kept, so none can
            // be looked up by issuer and serial.
            throw new OperationFailureException(FailInfo.badCertId);
        }

        @Override
        protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject,
                TransactionId transId) throws Exception {
            // doEnrol either issues at once or fails, so no request is ever left pending and
            // CertPoll always fails.
            throw new OperationFailureException(FailInfo.badRequest);
        }

        @Override
        protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) throws Exception {
            // No revocation list is kept, so GetCRL always fails.
            throw new OperationFailureException(FailInfo.badRequest);
        }

        @Override
        protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr,
                X509Certificate sender, TransactionId transId) throws Exception {
            if (mChallenge == null || !mChallenge.equals(challengeOf(csr))) {
                throw new OperationFailureException(FailInfo.badRequest);
            }
            // Only the request's subject and public key are copied. Extensions asked for in the
            // CSR are ignored. The certificate is valid from one day before now until 365 days
            // after now.
            return Collections.singletonList(sign(csr.getSubject(),
                    new JcaPKCS10CertificationRequest(csr).getPublicKey(), false));
        }

        @Override
        protected PrivateKey getRecipientKey() {
            return mCaKeys.getPrivate();
        }

        @Override
        protected X509Certificate getRecipient() {
            return mCaCert;
        }

        @Override
        protected PrivateKey getSignerKey() {
            return mCaKeys.getPrivate();
        }

        @Override
        protected X509Certificate getSigner() {
            return mCaCert;
        }

        @Override
        protected X509Certificate[] getSignerCertificateChain() {
            return new X509Certificate[] {mCaCert};
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ScepServer <challenge password>");
            System.exit(2);
        }
        ScepServer server = new ScepServer(args[0]);
        System.out.println(server.start());
        server.mJetty.join();
    }
}
