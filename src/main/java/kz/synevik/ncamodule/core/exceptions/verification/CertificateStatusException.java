/*
 * Maps an integer status code to an exception message via a static table filled once at class
 * load.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

import java.util.HashMap;
import java.util.Map;

public class CertificateStatusException extends Exception {

    public static final String CERTIFICATE_REVOKED_MESSAGE = "Certificate revoked!";
    public static final String CERTIFICATE_UNKNOWN_MESSAGE = "Certificate unknown!";
    private static final long serialVersionUID = 1L;

    private static Map<Integer, String> statusMap;

    static {
        statusMap = new HashMap<Integer, String>();
        statusMap.put(1, CERTIFICATE_REVOKED_MESSAGE);
        statusMap.put(2, CERTIFICATE_UNKNOWN_MESSAGE);
    }

    public CertificateStatusException(Integer code) {
        // Code 1 yields the revoked text and 2 the unknown text; any other code, null included,
        // gives a null message.
        super(statusMap.get(code));
    }
}
