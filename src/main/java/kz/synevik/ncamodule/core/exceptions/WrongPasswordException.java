/*
 * Checked exception whose single constructor wraps the underlying cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public class WrongPasswordException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WrongPasswordException(Throwable cause)
    {
        super(cause);
    }
}
