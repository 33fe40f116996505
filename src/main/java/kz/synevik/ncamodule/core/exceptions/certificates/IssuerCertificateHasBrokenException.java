/*
 * Wraps a cause as a DefectCertificateException subtype; only a cause constructor exists.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class IssuerCertificateHasBrokenException extends DefectCertificateException {

    public IssuerCertificateHasBrokenException(Throwable cause) {
        super(cause);
    }
}
