/*
 * Wraps an underlying cause as another DefectCertificateException subtype.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class RootCheckCertificateException extends DefectCertificateException {
    public RootCheckCertificateException(Throwable cause) {
        super(cause);
    }
}
