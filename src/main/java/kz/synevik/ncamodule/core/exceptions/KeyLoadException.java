/*
 * Checked exception whose single constructor takes both a message and a cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public class KeyLoadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public KeyLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
