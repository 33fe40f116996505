/*
 * OcspException subtype that records one address string. It sets no message or cause, so
 * getOcspAddress is the only place its detail is stored.
 */
package kz.synevik.ncamodule.core.exceptions;

public class UnknownOcspAddressException extends OcspException
{
    private final String ocspAddress;

    public UnknownOcspAddressException(String ocspAddress)
    {
        this.ocspAddress = ocspAddress;
    }
    
    public String getOcspAddress()
    {
        return ocspAddress;
    }
}
