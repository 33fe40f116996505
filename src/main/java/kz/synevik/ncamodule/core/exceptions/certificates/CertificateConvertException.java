/*
 * Wraps a cause so handlers of DefectCertificateException also catch it.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class CertificateConvertException extends DefectCertificateException {

    public CertificateConvertException(Throwable cause) {
        super(cause);
    }
}
