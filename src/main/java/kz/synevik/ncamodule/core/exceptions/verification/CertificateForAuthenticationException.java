/*
 * Marker subtype of CertificatePermissionException with no message, cause or extra state.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class CertificateForAuthenticationException extends CertificatePermissionException {
}
