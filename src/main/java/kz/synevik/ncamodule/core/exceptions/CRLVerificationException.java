/*
 * Checked exception whose only constructor wraps another exception as its cause.
 */
package kz.synevik.ncamodule.core.exceptions;

public class CRLVerificationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CRLVerificationException(Exception e)
    {
        super(e);
    }
}
