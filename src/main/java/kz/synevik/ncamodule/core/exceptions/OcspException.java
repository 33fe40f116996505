/*
 * Checked exception, extended by UnknownOcspAddressException, that is created bare or from a
 * message and a cause. UNKNOWN_CAUSE is a shared string constant.
 */
package kz.synevik.ncamodule.core.exceptions;

public class OcspException extends Exception
{
    public static final String UNKNOWN_CAUSE = "UNKNOWN_CAUSE";

    public OcspException()
    {
    }

    public OcspException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
