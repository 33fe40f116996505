/*
 * Sibling concrete subtype of CmsAttributeNotFoundException, likewise without message or cause.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class CmsNotContainsTspException extends CmsAttributeNotFoundException {
}
