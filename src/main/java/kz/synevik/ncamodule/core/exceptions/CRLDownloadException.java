/*
 * Checked exception that wraps another exception as its cause and adds no message.
 */
package kz.synevik.ncamodule.core.exceptions;

public class CRLDownloadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CRLDownloadException(Exception e)
    {
        super(e);
    }
}
