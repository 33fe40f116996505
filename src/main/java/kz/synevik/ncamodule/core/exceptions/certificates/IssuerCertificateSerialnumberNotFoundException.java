/*
 * Checked exception wrapping an Exception cause, outside the DefectCertificateException hierarchy.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class IssuerCertificateSerialnumberNotFoundException extends Exception {

    public IssuerCertificateSerialnumberNotFoundException(Exception e) {
        super(e);
    }
}
