package kz.synevik.ncamodule.core.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.function.Predicate;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.DEREncodable;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERTaggedObject;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.synevik.ncamodule.core.exceptions.certificates.IssuerCertificateNotFoundException;
import kz.synevik.ncamodule.core.exceptions.certificates.IssuerCertificateSerialnumberNotFoundException;
import kz.synevik.ncamodule.core.exceptions.certificates.OcspNotFoundInCertificateException;
import kz.synevik.ncamodule.core.exceptions.certificates.RootCheckCertificateException;

/**
 * Утилита для работы с сертификатами
 */
public class CertificateUtil {

    /**
     * Получить серийный номер сертификата
     *
     * @param targetCertificate сертификат
     * @return серийный номер сертификата в hex формате
     */
    public static String getCertificateSerialNumber(X509Certificate targetCertificate) {
        // toByteArray returns the signed big-endian form, so a serial with the top bit set gains a
        // leading zero byte: 0x80 becomes "0080". Serial lookups compare these hex strings
        // exactly.
        return Hex.encodeStr(targetCertificate.getSerialNumber().toByteArray());
    }

    /**
     * Найти соответствие сертификата-издателя по переданному сертификату
     *
     * @param targetCertificate подписанный сертификат для поиска сертификата-издателя
     * @return сертификат-издатель, если найден. Иначе выбрасывается IssuerCertificateNotFoundException
     */
    public static X509Certificate getIssuerCertificate(X509Certificate targetCertificate)
            throws IssuerCertificateNotFoundException {
        X500Principal issuerCertificatePrincipal = targetCertificate.getIssuerX500Principal();

        // The issuer is first looked up by matching a CA subject name to this certificate's issuer
        // name. The first match in CA store order wins.
        Optional<X509Certificate> issuerCertificate = findCertificate(
                x -> x.getSubjectX500Principal()
                        .equals(issuerCertificatePrincipal));

        if (issuerCertificate.isPresent()) {
            return issuerCertificate.get();
        }

        // Falls back to the serial number taken from the extension. Any failure there, including a
        // missing extension, is wrapped, so the name-based message below is thrown only when both
        // lookups run and find nothing.
        try {
            String issuerSerialNumber = getIssuerCertificateSerialNumber(targetCertificate);
            Optional<X509Certificate> issuerCertificateBySerialNumber = findCertificate(x -> getCertificateSerialNumber(x).equals(issuerSerialNumber));

            if (issuerCertificateBySerialNumber.isPresent()) {
                return issuerCertificateBySerialNumber.get();
            }
        } catch (Exception exception) {
            throw new IssuerCertificateNotFoundException(exception);
        }

        throw new IssuerCertificateNotFoundException(issuerCertificatePrincipal.toString());
    }

    /**
     * Returns the first CA certificate the predicate accepts, in the order KeyStoreUtil supplies
     * them. It is empty when none match.
     */
    private static Optional<X509Certificate> findCertificate(Predicate<? super X509Certificate> predicate) {
        return KeyStoreUtil.getCaCerts().stream().filter(predicate).findFirst();
    }

    /**
     * Получить ссылку на OCSP сервис из расширения сертификата
     *
     * @param targetCertificate сертификат, в котором находится ссылка на OCSP сервис
     * @return ссылка на OCSP сервис
     */
    public static String getUrlToOcsp(X509Certificate targetCertificate) throws OcspNotFoundInCertificateException {
        try {
            // Any failure, from a missing extension to a malformed entry, surfaces as
            // OcspNotFoundInCertificateException.
            X509Extension extension = CertificateExtensionsUtil.getExtensionFromCertificate(targetCertificate,
                    CertificateExtensionsUtil.AUTHORITY_INFO_ACCESS);
            return getUrlToOcspFromAuthorityInfoAccessExtension(extension);
        } catch (Exception exception){
            throw new OcspNotFoundInCertificateException(exception);
        }
    }

    /**
     * Получить серийный номер сертификата Издателя
     *
     * @param targetCertificate сертификат для получения серийный номер сертификата, которым был подписан
     * @return серийный номер сертификата Издателя
     */
    public static String getIssuerCertificateSerialNumber(X509Certificate targetCertificate)
            throws IssuerCertificateSerialnumberNotFoundException {
        try {
            // The element at index 2 must be a tagged octet string. Fewer elements or another
            // shape ends in IssuerCertificateSerialnumberNotFoundException. The hex matches
            // getCertificateSerialNumber only when the raw bytes are identical.
            DERSequence extension = (DERSequence) CertificateExtensionsUtil.getExtensionObjectFromCertificate(targetCertificate, CertificateExtensionsUtil.AUTHORITY_KEY_IDENTIFIER);
            DERTaggedObject taggedObject = (DERTaggedObject)extension.getObjectAt(2);
            DEROctetString octetString = (DEROctetString)taggedObject.getObject();
            byte[] bytes = octetString.getOctets();
            return Hex.encodeStr(bytes);
        } catch (Exception exception) {
            throw new IssuerCertificateSerialnumberNotFoundException(exception);
        }
    }

    /**
     * Проверить самоподписан ли сертификат
     *
     * @param targetCertificate target certificate for check
     * @return true if certificate is root. Else - false
     */
    public static boolean isRoot(X509Certificate targetCertificate) throws RootCheckCertificateException {
        try {
            // Only the names are compared. A certificate whose issuer equals its subject counts as
            // root without any check of its signature.
            return targetCertificate.getIssuerX500Principal()
                    .equals(targetCertificate.getSubjectX500Principal());
        } catch (Exception exception) {
            throw new RootCheckCertificateException(exception);
        }
    }

    /**
     * Проверить возможность использования сертификата на конкретное время
     *
     * @param certificate target certificate
     * @param signingTime time for check certificate
     */
    public static void validateCertificateExpire(X509Certificate certificate, Date signingTime)
            throws CertificateNotYetValidException, CertificateExpiredException {
        // Throws when signingTime is before notBefore or after notAfter. Both boundary instants
        // are accepted.
        certificate.checkValidity(signingTime);
    }

    /**
     * Получить Issuer из сертификата, выделить DN и привести к строке значений в формате RFC2253
     *
     * @param certificate Java X509Certificate внутренний объект сертификата
     * @return issuer в виде тип=значение, например CN=TEST,C=KZ
     * с учетом RFC2253 (разделитель - запятая)
     */
    public static String getCertificateIssuerNameRFC2253(X509Certificate certificate) {
        X500Principal principal = certificate.getIssuerX500Principal();
        return principal.getName(X500Principal.RFC2253);
    }

    /**
     * Проверить сертификат (подписанный-издатель)
     *
     * @param certificate   checked certificate
     * @param issuerFromXml issuer from text
     * @return true if from certificate issuer == issuer name from XML
     */
    public static boolean checkCertificateIssuer(X509Certificate certificate, final String issuerFromXml) {
        String issuerFromCertificate = getCertificateIssuerNameRFC2253(certificate);

        // This is plain string equality. "CN=TEST, C=KZ" does not match "CN=TEST,C=KZ", and a
        // different attribute order or case also gives false.
        return issuerFromCertificate.equals(issuerFromXml);
    }

    /**
     * Получении URL к OCSP сервису
     *
     * @param extension расширение сертификата, с указанием на ссылку на OCSP
     * @return url to OCSP server. Throws exception if OCSP entry is not found
     */
    private static String getUrlToOcspFromAuthorityInfoAccessExtension(X509Extension extension) throws Exception {
        // The extension value is an octet string that wraps the DER sequence of access
        // descriptions, so it is decoded a second time.
        ASN1Sequence asn1Object = ASN1Sequence.getInstance(DERSequence.fromByteArray(extension.getValue().getOctets()));
        ASN1Sequence asn1Sequence = null;

        // The size is counted by draining the enumeration into a list. Each element is then read
        // by index.
        final int objectSize = Collections.list(asn1Object.getObjects()).size();

        for (int i = 0; i < objectSize; i++) {
            // Each entry must be a sequence that starts with an object identifier. Any other shape
            // throws and ends the search.
            ASN1Sequence sequence = (ASN1Sequence) asn1Object.getObjectAt(i);
            String oid = ((DERObjectIdentifier) sequence.getObjectAt(0)).getId();
            // The first entry with the OCSP access method is used, and later ones are ignored.
            if (oid.equals(OCSPObjectIdentifiers.id_pkix_ocsp.getId())) {
                asn1Sequence = sequence;
                break;
            }
        }

        if (asn1Sequence == null)
            throw new Exception("OCSP Object Identifier not found");

        return parseUrl(asn1Sequence);
    }

    private static String parseUrl(DEREncodable derEncodable) throws IOException {
        ASN1Sequence sequence = ASN1Sequence.getInstance(derEncodable);
        // The location is expected at index 1 as a tagged octet string.
        DEROctetString urlOctetString = (DEROctetString) ((DERTaggedObject) sequence.getObjectAt(1)).getObject();
        // getEncoded puts one tag byte and one length byte before the text. Dropping two leaves
        // the URL only while its length fits in a single byte, which means under 128 bytes.
        return new String(urlOctetString.getEncoded(), StandardCharsets.UTF_8).substring(2);
    }
}
