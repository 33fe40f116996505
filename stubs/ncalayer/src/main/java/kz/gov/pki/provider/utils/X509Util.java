/*
 * Stand-in for NCALayer's certificate helper: a key's id is the hex SHA-1 of its public key.
 */
package kz.gov.pki.provider.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.util.encoders.Hex;

public class X509Util {
    public static String getKeyId(X509Certificate certificate) {
        try {
            return Hex.encodeStr(MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
