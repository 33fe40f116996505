/*
 * Built only around an Exception cause; a null cause leaves the message null.
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class TimeStampValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeStampValidationException(Exception e) {
        super(e);
    }
}
