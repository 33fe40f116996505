/*
 * Another message-less CertificatePermissionException subtype; catching the base type also catches
 * it.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class CertificateNoHavePermissionsForSignException extends CertificatePermissionException {
}
