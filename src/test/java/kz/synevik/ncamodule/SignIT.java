/*
 * Integration tests of signing. CMS answers over a fixed UTF-8 document are decoded and verified
 * with Bouncy Castle and their attributes inspected, and an XML answer is checked with Apache XML
 * Security. Other tests check the messages for a wrong password, a revoked certificate, an unknown
 * CA, an authentication key, a key without the right to sign, empty data and an unknown key type.
 * sign builds the common request, so each test only adds or overrides fields; certificate is also
 * used by ModuleIT.
 */
package kz.synevik.ncamodule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SignIT {
    /**
     * The bytes every CMS test signs. verifiedSigner supplies them as the content when decoding an
     * answer.
     */
    private static final byte[] DATA = "Документ для подписи".getBytes(StandardCharsets.UTF_8);

    static JSONObject sign(String keyFile, Object... fields) {
        // Ten default entries as key, value pairs. The tests rely on a later repeat of a key, such
        // as password or filePath, overriding these.
        Object[] request = {"keyType", "file", "filePath", TestHost.key(keyFile), "password", "123456", "filesNames",
                "doc.txt", "dataForSign", Base64.getEncoder().encodeToString(DATA)};
        // For example, ten defaults plus two extra fields give an array of twelve, with the extras
        // last.
        Object[] all = new Object[request.length + fields.length];
        System.arraycopy(request, 0, all, 0, request.length);
        System.arraycopy(fields, 0, all, request.length, fields.length);
        return TestHost.process("sign", all);
    }

    /**
     * Reads the certificate stored under alias user, opening the file with password 123456 through
     * the BC provider.
     */
    static X509Certificate certificate(String keyFile) throws Exception {
        InputStream file = new FileInputStream(TestHost.key(keyFile));
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = file) {
            store.load(in, "123456".toCharArray());
        }
        return (X509Certificate) store.getCertificate("user");
    }

    /**
     * The signed CMS of an answer: its signer checked against the expected certificate and the data.
     */
    static SignerInformation verifiedSigner(JSONObject answer, X509Certificate expected) throws Exception {
        assertEquals("200", answer.getString("code"), answer.toString());
        // responseObject holds the Base64 CMS. Since DATA is passed as the content, the signature
        // is checked against these exact bytes.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA),
                Base64.getDecoder().decode(answer.getString("responseObject")));
        // Only the first signer is checked.
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is taken from the certificates inside the CMS by the signer
        // identifier.
        X509Certificate certificate = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
                .getCertificates(signer.getSID()).iterator().next();
        // Confirms the module signed with the named key file and not another.
        assertEquals(expected, certificate);
        assertTrue(signer.verify(certificate, "BC"));
        return signer;
    }

    @Test
    void signsWithTheOcspResponseAndATimeStamp() throws Exception {
        X509Certificate certificate = certificate("sign.p12");
        SignerInformation signer = verifiedSigner(sign("sign.p12"), certificate);

        AttributeTable signed = signer.getSignedAttributes();
        // The signed attribute under this identifier holds an octet string whose bytes parse as an
        // OCSP response. It must be successful and about the signer's serial.
        OCSPResp ocsp = new OCSPResp(((DEROctetString) signed.get(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"))
                .getAttrValues().getObjectAt(0)).getOctets());
        assertEquals(OCSPRespGenerator.SUCCESSFUL, ocsp.getStatus());
        assertEquals(certificate.getSerialNumber(),
                ((BasicOCSPResp) ocsp.getResponseObject()).getResponses()[0].getCertID().getSerialNumber());
        // A UTF-8 string attribute must carry doc.txt, the filesNames value of the request.
        assertEquals("doc.txt", ((DERUTF8String) signed.get(new DERObjectIdentifier("1.2.840.113549.1.9.77"))
                .getAttrValues().getObjectAt(0)).getString());
        assertTrue(signed.get(CMSAttributes.signingTime) != null);

        // The unsigned attribute under this identifier is parsed as a time-stamp response to get
        // its token.
        TimeStampToken token = new TimeStampResponse(signer.getUnsignedAttributes()
                .get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14")).getAttrValues().getObjectAt(0)
                .getDERObject().getEncoded()).getTimeStampToken();
        // The token's imprint must equal the SHA-1 digest of the signature value, so the time
        // stamp covers this very signature.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        // The TSA certificate comes from the token itself, and validate throws if the token does
        // not verify against it.
        X509Certificate tsaCertificate = (X509Certificate) token.getCertificatesAndCRLs("Collection", "BC")
                .getCertificates(token.getSID()).iterator().next();
        token.validate(tsaCertificate, "BC");
    }

    @Test
    void answersWrongPasswordAndRevokedCertificate() {
        assertEquals("WRONG_PASSWORD", sign("sign.p12", "password", "000000").getString("message"));
        // Signed with the right password, so only the certificate's revocation status can cause
        // this message.
        assertEquals("CERTIFICATE_REVOKED", sign("revoked.p12").getString("message"));
    }

    @Test
    void answersUnknownCaForAKeyOfAnotherCa() throws Exception {
        TestHost.key("sign.p12"); // starts the host and the NCA stand-in, which installs Bouncy Castle
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        // A fresh key with a self-signed certificate: subject and issuer are the same name, so no
        // CA known to the module issued it.
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        X509Principal name = new X509Principal("CN=Another CA Signer,C=KZ");
        certificateGenerator.setSerialNumber(BigInteger.ONE);
        certificateGenerator.setSubjectDN(name);
        certificateGenerator.setIssuerDN(name);
        // Valid from a minute ago to an hour ahead, so validity dates cannot cause the refusal.
        certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        certificateGenerator.setPublicKey(keys.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        // Loading with nulls creates an empty store for the new entry.
        store.load(null, null);
        // Stored under alias user with password 123456, so the default request fields open it
        // unchanged.
        store.setKeyEntry("user", keys.getPrivate(), "123456".toCharArray(),
                new X509Certificate[] {certificateGenerator.generate(keys.getPrivate(), "BC")});
        File file = File.createTempFile("another-ca", ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "123456".toCharArray());
        }

        // The repeated filePath replaces the default key file with the temporary one.
        assertEquals("UNKNOWN_CA", sign("sign.p12", "filePath", file.getPath()).getString("message"));
    }

    @Test
    void refusesAnAuthenticationKeyUnlessAuthIsAllowed() throws Exception {
        // By default an authentication key is refused. Allowing the AUTH and SIGN policies and
        // skipping the usage check lets the same key sign.
        assertEquals("CERTIFICATE_FOR_AUTHENTICATION", sign("auth.p12").getString("message"));
        verifiedSigner(sign("auth.p12", "policies", new JSONArray().put("AUTH").put("SIGN"), "skipCheckPermissions",
                true), certificate("auth.p12"));
    }

    @Test
    void refusesAKeyWithoutTheRightToSignUnlessPermissionsAreSkipped() throws Exception {
        // This key passes the policy check but lacks the usage, so only skipping the usage check
        // lets it sign.
        assertEquals("CERTIFICATE_NO_HAVE_PERM_FOR_SIGN", sign("org.p12").getString("message"));
        verifiedSigner(sign("org.p12", "skipCheckPermissions", true), certificate("org.p12"));
    }

    @Test
    void rejectsEmptyDataAndAnUnknownKeyType() {
        // Empty dataForSign is refused before any key is opened, with a message that names the
        // argument.
        assertEquals("\"dataForSign\" argument could not be empty or NULL!",
                sign("sign.p12", "dataForSign", "").getString("message"));
        assertEquals("KeyType: \"usb\" is not allowed! Required \"file\" or \"token\".",
                sign("sign.p12", "keyType", "usb").getString("message"));
    }

    @Test
    void signsXmlThatSantuarioValidates() throws Exception {
        // signXml takes the XML as text and answers the signed document as text.
        JSONObject answer = TestHost.process("signXml", "keyType", "file", "filePath", TestHost.key("sign.p12"),
                "password", "123456", "xml", "<doc><item>Подпись</item></doc>");
        assertEquals("200", answer.getString("code"), answer.toString());

        // Apache XML Security must be initialised before an XMLSignature is built.
        Init.init();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed, or the lookup by the XML signature namespace finds
        // nothing.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                answer.getString("responseObject").getBytes(StandardCharsets.UTF_8)));
        Element element = (Element) document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature")
                .item(0);
        // The first Signature element is checked against the public key of the signing
        // certificate, with an empty base URI.
        assertTrue(new XMLSignature(element, "").checkSignatureValue(certificate("sign.p12")));

        JSONObject empty = TestHost.process("signXml", "keyType", "file", "filePath", TestHost.key("sign.p12"),
                "password", "123456", "xml", "");
        // Empty xml is refused with code 500 and a message that names the argument.
        assertEquals("500", empty.getString("code"));
        assertEquals("\"xml\" argument could not be empty or NULL!", empty.getString("message"));
    }
}
