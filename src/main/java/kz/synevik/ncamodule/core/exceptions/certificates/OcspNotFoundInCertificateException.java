/*
 * DefectCertificateException subtype that can only be built around an underlying cause.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class OcspNotFoundInCertificateException extends DefectCertificateException {
    public OcspNotFoundInCertificateException(Throwable cause) {
        super(cause);
    }
}
