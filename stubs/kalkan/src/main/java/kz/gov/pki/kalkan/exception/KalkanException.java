/*
 * Stand-in for KalkanCrypt's token exception: an error code and the values the card reported.
 */
package kz.gov.pki.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

public class KalkanException extends Exception {
    private final PCSCCode errorCode;
    private final Map<String, Object> values = new HashMap<>();

    public KalkanException(PCSCCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PCSCCode getErrorCode() {
        return errorCode;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
