/*
 * Computes a one-shot digest of a byte array using the algorithm named by digestAlgOID from the
 * KALKAN provider, with a new MessageDigest on each call.
 */
package kz.synevik.ncamodule.core.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import kz.gov.pki.kalkan.jce.provider.JDKMessageDigest;

public class DigestUtil {

    public static byte[] digestData(String digestAlgOID, byte[] signedData) throws NoSuchProviderException, NoSuchAlgorithmException {
        final MessageDigest messageDigest = JDKMessageDigest.getInstance(digestAlgOID, "KALKAN");
        messageDigest.reset();
        return messageDigest.digest(signedData);
    }
}
