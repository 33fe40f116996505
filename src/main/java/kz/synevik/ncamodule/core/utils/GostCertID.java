/*
 * Builds an OCSP CertID for a serial number, hashing the issuer certificate's name and public key
 * with the HASH_GOST34311 algorithm through the KALKAN provider. The constructor fixes the
 * algorithm identifier and calls createCertID, which computes both hashes and assembles the CertID
 * once. toASN1Object returns that instance unchanged. Any failure while hashing is rethrown as
 * OCSPException.
 */
package kz.synevik.ncamodule.core.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERInteger;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.ocsp.CertID;
import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.pki.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.pki.kalkan.jce.PrincipalUtil;
import kz.gov.pki.kalkan.jce.X509Principal;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPException;

/**
 * Идентификатор сертификата (CertID) для OCSP-запроса с хешированием по ГОСТ
 * (алгоритм HASH_GOST34311 из kalkancrypt)
 */
final class GostCertID {
    private final CertID id;

    public GostCertID(
            X509Certificate issuerCert,
            BigInteger number)
            throws OCSPException {
        AlgorithmIdentifier hashAlg
                = new AlgorithmIdentifier(new DERObjectIdentifier(CertificateID.HASH_GOST34311), new DERObjectIdentifier("1.2.398.3.10.1.3.1.1.0"));
        this.id = createCertID(hashAlg, issuerCert, new DERInteger(number));
    }

    /**
     * @return ASN.1 представление CertID
     */
    public CertID toASN1Object() {
        return id;
    }

    /**
     * Derived from the DER form of the CertID, so IDs with equal encodings share a hash code.
     */
    public int hashCode() {
        return id.getDERObject().hashCode();
    }

    private static CertID createCertID(
            AlgorithmIdentifier hashAlg,
            X509Certificate issuerCert,
            DERInteger serialNumber)
            throws OCSPException {
        try {
            // The OID string itself is the algorithm name given to MessageDigest.getInstance, so
            // KALKAN must resolve it by OID.
            String hashAlgorithm = hashAlg.getObjectId().getId();

            DEROctetString issuerNameHash = generateIssuerNameHash(hashAlgorithm, issuerCert);
            DEROctetString issuerKeyHash = generateIssuerKeyHash(hashAlgorithm, issuerCert);

            return new CertID(hashAlg, issuerNameHash, issuerKeyHash, serialNumber);
        } catch (Exception e) {
            throw new OCSPException("problem creating ID: " + e, e);
        }
    }

    private static DEROctetString generateIssuerNameHash(String hashAlg, X509Certificate certificate)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(hashAlg, "KALKAN");

        // The subject of the issuer certificate is hashed, because that is the name the checked
        // certificate carries as its issuer.
        X509Principal issuerName = PrincipalUtil.getSubjectX509Principal(certificate);
        byte[] digestEncoded = digest.digest(issuerName.getEncoded());

        return new DEROctetString(digestEncoded);
    }

    private static DEROctetString generateIssuerKeyHash(String hashAlg, X509Certificate certificate)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(hashAlg, "KALKAN");

        PublicKey issuerKey = certificate.getPublicKey();
        // The issuer's encoded public key is read back as SubjectPublicKeyInfo so that only the
        // key bit string, not the algorithm header, is hashed.
        try (ASN1InputStream aIn = new ASN1InputStream(issuerKey.getEncoded())) {

            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(aIn.readObject());

            // Two leading bytes of the bit string contents are dropped before hashing, e.g. a
            // 66-byte value gives the 64 bytes after them.
            byte[] bytes = extractValueFromAsn1Object(info.getPublicKeyData().getBytes());
            return new DEROctetString(digest.digest(bytes));
        }
    }

    /**
     * Получить значение из ASN.1-кодированного объекта (отбрасываются первые 2 байта)
     *
     * @param asn1Object bytes array which generated with ASN.1 object
     * @return byte array without the first two bytes
     */
    private static byte[] extractValueFromAsn1Object(byte[] asn1Object) throws Exception {
        // An exactly two-byte array passes this check and yields an empty array.
        if (asn1Object.length < 2)
            throw new Exception("Array not have valid size!");

        byte[] newBuffer = new byte[asn1Object.length - 2];
        System.arraycopy(asn1Object, 2, newBuffer, 0, asn1Object.length - 2);
        return newBuffer;
    }

}
