/*
 * Converts X.509 certificates between Base64 text, raw encoded bytes and certificate objects,
 * using the Kalkan parser and Base64 encoder. Parse and encode failures are wrapped as
 * CertificateConvertException.
 */
package kz.synevik.ncamodule.core.utils;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.jce.provider.X509CertParser;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.synevik.ncamodule.core.exceptions.certificates.CertificateConvertException;

public class CertificateConverter {
    public static X509Certificate fromBase64ToCertificate(String certificate)
        throws CertificateConvertException {
        // Decoding runs outside any try block, so an error from Base64.decode reaches the caller
        // unwrapped.
        return fromByteArrayToCertificate(Base64.decode(certificate));
    }

    public static X509Certificate fromByteArrayToCertificate(byte[] certificate)
        throws CertificateConvertException {
        try {
            X509CertParser x509CertParser = new X509CertParser();
            ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(certificate);
            x509CertParser.engineInit(certificateInputStream);

            // Reads the first certificate from the stream and casts it.
            return (X509Certificate)x509CertParser.engineRead();
        } catch (Exception exception) {
            throw new CertificateConvertException(exception);
        }
    }

    public static String fromCertificateToBase64String(X509Certificate certificate)
        throws CertificateConvertException {
        try {
            // getEncoded gives the DER form. A null certificate fails here and is wrapped like any
            // other error.
            byte[] encoded = certificate.getEncoded();
            return Base64.encodeStr(encoded);
        } catch (Exception exception) {
            throw new CertificateConvertException(exception);
        }
    }
}
