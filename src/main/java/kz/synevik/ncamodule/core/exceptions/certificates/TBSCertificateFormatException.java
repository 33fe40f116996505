/*
 * DefectCertificateException subtype built only from a cause, with no message constructor.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class TBSCertificateFormatException extends DefectCertificateException {
    public TBSCertificateFormatException(Throwable cause) {
        super(cause);
    }
}
