/*
 * Stand-in for NCALayer's provider exception: its message is that of its code.
 */
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code, int retryCount, String detail, Throwable cause) {
        this(code, detail, cause);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String detail, Throwable cause) {
        super(code.getMessage(), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
