/*
 * Checked exception that can be created bare, with a message, or around another exception as its
 * cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public class CRLSignInvalidException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CRLSignInvalidException()
    {
    }

    public CRLSignInvalidException(String message)
    {
        super(message);
    }

    public CRLSignInvalidException(Exception e)
    {
        super(e);
    }
}
