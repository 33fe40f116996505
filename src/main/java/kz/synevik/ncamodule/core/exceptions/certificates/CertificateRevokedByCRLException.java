/*
 * DefectCertificateException subtype, built from either a text message or a wrapped underlying
 * cause.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class CertificateRevokedByCRLException extends DefectCertificateException {

    public CertificateRevokedByCRLException(String string) {
        super(string);
    }

    public CertificateRevokedByCRLException(Throwable e) {
        super(e);
    }

}
