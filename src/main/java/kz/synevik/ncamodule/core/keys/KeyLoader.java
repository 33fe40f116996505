/*
 * Gives read access to a private key and its certificate.
 */
package kz.synevik.ncamodule.core.keys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface KeyLoader {
    X509Certificate getCertificate();
    PrivateKey getPrivateKey();
}
