/*
 * Extends Exception directly, not DefectCertificateException, so handlers of that base type miss
 * it.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class IssuerCertificateNotFoundException extends Exception {
    public IssuerCertificateNotFoundException(String message) {
        super(message);
    }

    public IssuerCertificateNotFoundException(Exception cause) {
        super(cause);
    }
}
