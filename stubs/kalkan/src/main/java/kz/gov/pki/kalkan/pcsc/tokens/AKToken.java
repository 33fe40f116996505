/*
 * Stand-in for a KalkanCrypt token handle (tokens are devices): the file-backed token has no
 * public part readable without its PIN.
 */
package kz.gov.pki.kalkan.pcsc.tokens;

public class AKToken {
    public String getPublicPartInfo(String key) {
        return null;
    }
}
