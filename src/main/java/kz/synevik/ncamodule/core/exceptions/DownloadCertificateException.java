/*
 * Final checked exception that carries an address string supplied by the thrower together with the
 * wrapped cause. The address is fixed at construction and read back through getCertificateAddress.
 */
package kz.synevik.ncamodule.core.exceptions;

public final class DownloadCertificateException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String certificateAddress;

    public DownloadCertificateException(String certificateAddress, Throwable e)
    {
        super(e);
        this.certificateAddress = certificateAddress;
    }

    public String getCertificateAddress()
    {
        return certificateAddress;
    }
}
