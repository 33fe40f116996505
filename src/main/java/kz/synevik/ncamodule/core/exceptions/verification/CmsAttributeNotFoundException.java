/*
 * Abstract message-less base, so missing-attribute subtypes can be caught under one type.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public abstract class CmsAttributeNotFoundException extends Exception {
}
