/*
 * Message-less checked base type for permission exceptions, with only the implicit no-argument
 * constructor.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class CertificatePermissionException extends Exception {
    private static final long serialVersionUID = 1L;
}
