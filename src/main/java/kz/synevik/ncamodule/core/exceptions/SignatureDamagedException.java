/*
 * Final checked exception, so it cannot be subclassed, built from a message and a cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public final class SignatureDamagedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SignatureDamagedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
