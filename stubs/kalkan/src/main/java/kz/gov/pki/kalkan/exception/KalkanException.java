/*
 * Stand-in for KalkanCrypt's token exception: an error code and the values the card reported (a
 * file-backed token reports none).
 */
package kz.gov.pki.kalkan.exception;

public class KalkanException extends Exception {
    private final PCSCCode errorCode;

    public KalkanException(PCSCCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PCSCCode getErrorCode() {
        return errorCode;
    }

    public Object get(String key) {
        return null;
    }
}
