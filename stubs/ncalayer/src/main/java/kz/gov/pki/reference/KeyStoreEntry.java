/*
 * Stand-in for NCALayer's key store entry: a key's id, its algorithm and its certificate.
 */
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

public class KeyStoreEntry {
    private final String keyId;
    private final String algorithm;
    private final X509Certificate certificate;

    public KeyStoreEntry(String keyId, String algorithm, X509Certificate certificate) {
        this.keyId = keyId;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
