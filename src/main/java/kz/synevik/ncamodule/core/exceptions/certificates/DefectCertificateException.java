/*
 * Base checked exception for the certificate subtypes in this package, carrying either a message
 * or a cause.
 */
package kz.synevik.ncamodule.core.exceptions.certificates;

public class DefectCertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DefectCertificateException(String string) {
        super(string);
    }

    public DefectCertificateException(Throwable cause) {
        super(cause);
    }

}
