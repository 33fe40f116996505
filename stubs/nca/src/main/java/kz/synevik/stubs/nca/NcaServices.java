/*
 * Stand-in for NCA's services: writes a test PKI (RSA) into a folder and serves real OCSP and
 * time-stamp responses for it on 127.0.0.1, built on Bouncy Castle.
 * Usage: NcaServices <pki folder> <port>
 */
package kz.synevik.stubs.nca;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class NcaServices {
    public static final String PASSWORD = "123456";
    private static final String ENTITY = "1.2.398.3.3.4.1.2";
    private static final String ENTITY_WITH_SIGN_PERM = "1.2.398.3.3.4.1.2.2";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Set<BigInteger> issued = new HashSet<>();
    private final Set<BigInteger> revoked = new HashSet<>();
    private final String ocspUrl;
    private KeyPair caKeys;
    private X509Principal caName;
    private X509Certificate caCert;
    private KeyPair ocspKeys;
    private X509Certificate ocspCert;
    private KeyPair tsaKeys;
    private X509Certificate tsaCert;

    private NcaServices(int port) {
        this.ocspUrl = "http://127.0.0.1:" + port + "/ocsp";
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("NCA stand-in serves http://127.0.0.1:" + args[1] + "/ocsp and /tsp");
    }

    /**
     * Writes the PKI into the folder and serves /ocsp and /tsp on 127.0.0.1 at the port.
     */
    public static HttpServer start(File folder, int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        NcaServices services = new NcaServices(port);
        services.writePki(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ocsp", exchange -> services.answer(exchange, "/ocsp/", "application/ocsp-response",
                services::ocsp));
        server.createContext("/tsp", exchange -> services.answer(exchange, "/tsp/", "application/timestamp-reply",
                services::tsp));
        server.start();
        return server;
    }

    private void writePki(File folder) throws Exception {
        File tokens = new File(folder, "tokens");
        tokens.mkdirs();
        caKeys = newKeys();
        caName = new X509Principal("CN=Test Certification Authority,O=Synevik,C=KZ");
        caCert = issue(caName, caKeys, caName, caKeys.getPrivate(), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign),
                null, false);
        write(new File(folder, "ca.cer"), caCert.getEncoded());
        ocspKeys = newKeys();
        ocspCert = issue(new X509Principal("CN=Test OCSP Responder,C=KZ"), ocspKeys, caName, caKeys.getPrivate(),
                new KeyUsage(KeyUsage.digitalSignature), new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning), false);
        write(new File(folder, "ocsp.crt"), ocspCert.getEncoded());
        tsaKeys = newKeys();
        tsaCert = issue(new X509Principal("CN=Test TSA,C=KZ"), tsaKeys, caName, caKeys.getPrivate(),
                new KeyUsage(KeyUsage.digitalSignature), new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping), false);
        write(new File(folder, "tsa.crt"), tsaCert.getEncoded());

        int signing = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        ExtendedKeyUsage withSignRight = new ExtendedKeyUsage(
                new Vector<>(List.of(new DERObjectIdentifier(ENTITY), new DERObjectIdentifier(ENTITY_WITH_SIGN_PERM))));
        writeUserKey(new File(folder, "sign.p12"), "CN=Test Signer,SERIALNUMBER=IIN123456789012,C=KZ", signing,
                withSignRight, false);
        writeUserKey(new File(folder, "revoked.p12"), "CN=Test Revoked,SERIALNUMBER=IIN123456789013,C=KZ", signing,
                withSignRight, true);
        writeUserKey(new File(folder, "auth.p12"), "CN=Test Auth,SERIALNUMBER=IIN123456789014,C=KZ",
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth),
                false);
        writeUserKey(new File(folder, "org.p12"), "CN=Test Employee,SERIALNUMBER=IIN123456789015,O=Test Org,C=KZ",
                signing, new ExtendedKeyUsage(new Vector<>(List.of(new DERObjectIdentifier(ENTITY)))),
                false);
        writeUserKey(new File(tokens, "AKKaztokenStore-1.p12"), "CN=Test Token Signer,SERIALNUMBER=IIN123456789016,C=KZ",
                signing, withSignRight, false);
        writeUserKey(new File(tokens, "AKKaztokenStore-2.p12"), "CN=Test Token Auth,SERIALNUMBER=IIN123456789017,C=KZ",
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth),
                false);
    }

    private void writeUserKey(File file, String subject, int keyUsage, ExtendedKeyUsage extendedKeyUsage,
            boolean revoke) throws Exception {
        KeyPair keys = newKeys();
        X509Certificate certificate = issue(new X509Principal(subject), keys, caName,
                caKeys.getPrivate(), new KeyUsage(keyUsage), extendedKeyUsage, true);
        if (revoke) {
            revoked.add(certificate.getSerialNumber());
        }
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        store.setKeyEntry("user", keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {certificate});
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
    }

    private X509Certificate issue(X509Principal subject, KeyPair keys, X509Principal issuer, PrivateKey issuerKey,
            KeyUsage keyUsage, ExtendedKeyUsage extendedKeyUsage, boolean withOcspUrl) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        BigInteger serial = new BigInteger(63, random);
        issued.add(serial);
        generator.setSerialNumber(serial);
        generator.setSubjectDN(subject);
        generator.setIssuerDN(issuer);
        generator.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(extendedKeyUsage == null));
        generator.addExtension(X509Extensions.KeyUsage, true, keyUsage);
        if (extendedKeyUsage != null) {
            generator.addExtension(X509Extensions.ExtendedKeyUsage, true, extendedKeyUsage);
        }
        if (withOcspUrl) {
            generator.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        return generator.generate(issuerKey, "BC");
    }

    private byte[] ocsp(byte[] encodedRequest) throws Exception {
        OCSPReq request = new OCSPReq(encodedRequest);
        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(ocspKeys.getPublic());
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            BigInteger serial = id.getSerialNumber();
            // Every revoked certificate is reported as revoked at the moment of the answer for key
            // compromise, whereas a real OCSP responder reports the revocation time and reason it
            // recorded.
            generator.addResponse(id, revoked.contains(serial) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
                    : issued.contains(serial) ? CertificateStatus.GOOD : new UnknownStatus());
        }
        X509Extension nonce = request.getRequestExtensions() == null ? null
                : request.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Hashtable<DERObjectIdentifier, X509Extension> extensions = new Hashtable<>();
            extensions.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
            generator.setResponseExtensions(new X509Extensions(extensions));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, generator.generate("SHA256WithRSA",
                ocspKeys.getPrivate(), new X509Certificate[] {ocspCert}, new Date(), "BC")).getEncoded();
    }

    private byte[] tsp(byte[] encodedRequest) throws Exception {
        TimeStampRequest request = new TimeStampRequest(encodedRequest);
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert,
                TSPAlgorithms.SHA256, request.getReqPolicy() != null ? request.getReqPolicy() : "1.2.3.4.1");
        generator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(tsaCert)), "BC"));
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, new BigInteger(63, random), new Date(), "BC").getEncoded();
    }

    private interface Responder {
        byte[] respond(byte[] request) throws Exception;
    }

    /**
     * Takes the request from a POST body, or Base64 from the path after the prefix of a GET.
     */
    private void answer(HttpExchange exchange, String prefix, String contentType, Responder responder) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getRawPath();
            byte[] request = "POST".equals(exchange.getRequestMethod()) ? Streams.readAll(in)
                    : Base64.decode(path.substring(Math.min(prefix.length(), path.length())));
            byte[] response = responder.respond(request);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a malformed request, gets a bare HTTP 400 with no body,
            // whereas an RFC 6960 responder answers with an OCSP response whose status is
            // malformedRequest or internalError.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
