/*
 * Wraps a certificate and private key that the caller already holds, so they can be passed
 * wherever a KeyLoader is expected. Nothing is checked or loaded, and null arguments are kept as
 * given.
 */
package kz.synevik.ncamodule.core.keys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class NativeKeyLoader implements KeyLoader {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    public NativeKeyLoader(X509Certificate certificate, PrivateKey key) {
        this.certificate = certificate;
        this.privateKey = key;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
