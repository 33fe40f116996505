/*
 * Checked exception that is created either bare or around a wrapped cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public class UnknownCaException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnknownCaException(Throwable e)
    {
        super(e);
    }

    public UnknownCaException()
    {
    }
}
