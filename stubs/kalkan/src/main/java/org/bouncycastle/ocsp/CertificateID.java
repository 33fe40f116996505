/*
 * Stand-in for KalkanCrypt's CertificateID, written in place of Bouncy Castle's (left out of the
 * shaded jar) because Bouncy Castle returns this class itself: the GOST hash OIDs, and the members
 * the module and Bouncy Castle call.
 */
package org.bouncycastle.ocsp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Has no equals or hashCode, so two IDs for one certificate compare as different objects, unlike
 * Bouncy Castle's CertificateID, which compares their ASN.1 form.
 */
public class CertificateID {
    public static final String HASH_GOST34311 = KNCAObjectIdentifiers.gost34311_95.getId();
    public static final String HASH_GOST34311GT = KNCAObjectIdentifiers.gost34311_GT.getId();

    private final CertID id;

    public CertificateID(CertID id) {
        this.id = id;
    }

    public CertificateID(String hashAlgorithm, X509Certificate issuerCert, BigInteger number, String provider)
            throws OCSPException {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm, provider);
            byte[] nameHash = digest.digest(issuerCert.getSubjectX500Principal().getEncoded());
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
                    (org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(issuerCert.getPublicKey().getEncoded()));
            byte[] keyHash = digest.digest(info.getPublicKeyData().getBytes());
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgorithm), new DERNull());
            this.id = new CertID(hashAlg, new DEROctetString(nameHash), new DEROctetString(keyHash),
                    new DERInteger(number));
        } catch (Exception e) {
            throw new OCSPException("problem creating ID: " + e, e);
        }
    }

    public BigInteger getSerialNumber() {
        return id.getSerialNumber().getValue();
    }

    public CertID toASN1Object() {
        return id;
    }
}
