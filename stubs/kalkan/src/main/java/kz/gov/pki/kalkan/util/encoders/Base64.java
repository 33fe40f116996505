/*
 * Stand-in for KalkanCrypt's Base64: Bouncy Castle's encoder plus encodeStr.
 */
package kz.gov.pki.kalkan.util.encoders;

import java.nio.charset.StandardCharsets;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
    public static String encodeStr(byte[] data) {
        return new String(encode(data), StandardCharsets.US_ASCII);
    }
}
