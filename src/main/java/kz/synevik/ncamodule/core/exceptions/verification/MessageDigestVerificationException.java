/*
 * Wraps an Exception cause; Throwable then takes its message from cause.toString().
 */
package kz.synevik.ncamodule.core.exceptions.verification;

public class MessageDigestVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageDigestVerificationException(Exception e) {
        super(e);
    }
}
