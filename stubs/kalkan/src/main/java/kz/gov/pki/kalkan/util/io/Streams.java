/*
 * Stand-in for KalkanCrypt's Streams (Bouncy Castle's is final): readAll from Bouncy Castle, and
 * fromString, the stream that carries a token container's name to its key store.
 */
package kz.gov.pki.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Streams {
    public static byte[] readAll(InputStream in) throws IOException {
        return org.bouncycastle.util.io.Streams.readAll(in);
    }

    public static InputStream fromString(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }
}
