/*
 * Stand-in for KalkanCrypt's Hex: Bouncy Castle's encoder plus encodeStr.
 */
package kz.gov.pki.kalkan.util.encoders;

import java.nio.charset.StandardCharsets;

public class Hex extends org.bouncycastle.util.encoders.Hex {
    public static String encodeStr(byte[] data) {
        return new String(encode(data), StandardCharsets.US_ASCII);
    }
}
