/*
 * Checked exception holding one address string and no message or cause, read back through
 * getTspAddress.
 */
package kz.synevik.ncamodule.core.exceptions;

public class UnknownTspAddressException extends Exception
{
    private final String tspAddress;

    public UnknownTspAddressException(String tspAddress)
    {
        this.tspAddress = tspAddress;
    }
    
    public String getTspAddress()
    {
        return tspAddress;
    }
}
