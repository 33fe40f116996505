/*
 * Reads extensions from an X.509 certificate by OID. The certificate's to-be-signed part is
 * re-parsed with the Kalkan ASN.1 classes and its extension list is searched. A missing extension
 * becomes DefectCertificateException. One method returns the extension entry itself, and the other
 * returns its decoded ASN.1 value.
 */
package kz.synevik.ncamodule.core.utils;

import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.ASN1TaggedObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.x509.TBSCertificateStructure;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.synevik.ncamodule.core.exceptions.certificates.DefectCertificateException;
import kz.synevik.ncamodule.core.exceptions.certificates.TBSCertificateFormatException;

public class CertificateExtensionsUtil {
    /**
     * Дополнительное поле содержит адрес сайта, где можно получить информацию
     * по Удостоверяющему Центру, которым был выпущен данный сертификат
     */
    public static final String AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";

    /***
     * Дополнительное поле содержит расширение, идентифицирующее Удостоверяющий
     * Центр, которым был подписан сертификат
     */
    public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";

    /**
     * Returns the extension entry itself, with its critical flag and encoded value, for the given
     * dotted OID.
     */
    public static X509Extension getExtensionFromCertificate(X509Certificate certificate, String oid)
        throws DefectCertificateException {
        TBSCertificateStructure tbsCertificateStructure = extractTBSCertificate(certificate);
        X509Extension extension = tbsCertificateStructure
            .getExtensions()
            .getExtension(new DERObjectIdentifier(oid));

        if (extension == null) {
            throw new DefectCertificateException("Could not get authority info extension!");
        }
        return extension;
    }

    public static ASN1Object getExtensionObjectFromCertificate(X509Certificate certificate, String oid)
        throws DefectCertificateException {
        TBSCertificateStructure tbsCertificateStructure = extractTBSCertificate(certificate);
        X509Extension extension = tbsCertificateStructure
            .getExtensions()
            .getExtension(new DERObjectIdentifier(oid));

        if (extension == null) {
            throw new DefectCertificateException("Could not get authority info extension!");
        }

        // Unwraps the extension's octet-string value and decodes it into an ASN.1 object.
        return X509Extension.convertValueToObject(extension);
    }

    /**
     * Works from getTBSCertificate's DER bytes, which hold the signed body without the signature.
     * Any parse failure is wrapped as TBSCertificateFormatException.
     */
    private static TBSCertificateStructure extractTBSCertificate(X509Certificate targetCertificate)
        throws TBSCertificateFormatException {
        try {
            byte[] tbsCert = targetCertificate.getTBSCertificate();

            return TBSCertificateStructure
                .getInstance(ASN1TaggedObject.fromByteArray(tbsCert));
        } catch (Exception exception) {
            throw new TBSCertificateFormatException(exception);
        }
    }
}
