/*
 * Stand-in for NCALayer's signing entity: a private key and its certificate chain, signer first.
 */
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class SigningEntity {
    private final PrivateKey key;
    private final List<X509Certificate> certificateChain;

    public SigningEntity(PrivateKey key, List<X509Certificate> certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getKey() {
        return key;
    }

    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
