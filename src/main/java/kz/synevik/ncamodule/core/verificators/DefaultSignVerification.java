/*
 * Verifies CMS signatures signer by signer, either against the signed data or against a hash of it
 * supplied by the caller. For each signer the content digest is checked first, then the embedded
 * time-stamp's generation time becomes the signing time against which certificate expiry, OCSP
 * status and the certificate chain are judged. Certificate permissions are checked between these,
 * and the time-stamp response itself is validated last against the signer's signature value. Any
 * failed check ends verification by throwing, so a signature passes only if every signer passes
 * every step.
 */
package kz.synevik.ncamodule.core.verificators;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.synevik.ncamodule.core.SignedAttributeIdentifiers;
import kz.synevik.ncamodule.core.exceptions.CRLVerificationException;
import kz.synevik.ncamodule.core.exceptions.SignatureDamagedException;
import kz.synevik.ncamodule.core.exceptions.UnknownCaException;
import kz.synevik.ncamodule.core.exceptions.certificates.DefectCertificateException;
import kz.synevik.ncamodule.core.exceptions.certificates.IssuerCertificateNotFoundException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificatePermissionException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateStatusException;
import kz.synevik.ncamodule.core.exceptions.verification.CmsNotContainsOcspException;
import kz.synevik.ncamodule.core.exceptions.verification.CmsNotContainsTspException;
import kz.synevik.ncamodule.core.exceptions.verification.MessageDigestVerificationException;
import kz.synevik.ncamodule.core.exceptions.verification.TimeStampValidationException;
import kz.synevik.ncamodule.core.utils.AttributeUtil;
import kz.synevik.ncamodule.core.utils.CertificateChainUtil;
import kz.synevik.ncamodule.core.utils.CertificateUtil;
import kz.synevik.ncamodule.core.utils.CmsUtil;
import kz.synevik.ncamodule.core.utils.OCSPUtil;
import kz.synevik.ncamodule.core.utils.TimeStampUtil;

public class DefaultSignVerification extends CmsSignVerification {

    /**
     * If the CMS holds no signers the loop runs zero times and the method returns without
     * throwing.
     */
    @Override
    public void verify(byte[] signature, byte[] signedData)
            throws
            SignatureDamagedException,
            MessageDigestVerificationException,
            CertificatePermissionException,

            CmsNotContainsTspException,
            TimeStampValidationException,
            DefectCertificateException,
            CertificateStatusException,
            CRLVerificationException,
            CertificateNotYetValidException,
            UnknownCaException,
            CertificateExpiredException,
            CmsNotContainsOcspException
    {

        // Преобразуем данные в CMSSignedData
        CMSSignedData cms = CmsUtil.updateDataInCMS(signature, signedData);

        // Получаем сертификаты подписантов
        Map<SignerInformation, X509Certificate> signersMap =
                CmsUtil.getCertificatesFromSignature(cms);

        // The first signer that fails aborts the loop, so later signers are not checked; iteration
        // order follows the map returned by CmsUtil.
        for (SignerInformation signerInfo : signersMap.keySet()) {
            verifySingleSigner(signerInfo, signersMap.get(signerInfo), signedData);
        }

    }

    /**
     * The CMS is first parsed with empty content only to learn each signer's digest algorithm,
     * then rebuilt so the supplied hash stands in for the content digest.
     */
    @Override
    public void verifyWithHash(byte[] signature, byte[] hash)
            throws SignatureDamagedException,
            MessageDigestVerificationException,
            CertificatePermissionException,
            CmsNotContainsTspException,
            TimeStampValidationException,
            DefectCertificateException,
            CertificateStatusException,
            CRLVerificationException,
            CertificateNotYetValidException,
            UnknownCaException,
            CertificateExpiredException,
            CmsNotContainsOcspException
    {
        // Преобразуем данные в CMSSignedData
        CMSSignedData cms = CmsUtil.updateDataInCMS(signature, new byte[0]);

        // Хеш данных становится дайджестом содержимого для алгоритма каждого подписанта
        Map<String, byte[]> hashes = new HashMap<>();
        for (Object signerInfo : cms.getSignerInfos().getSigners()) {
            // The same hash is stored under every algorithm OID, so a signer whose digest
            // algorithm differs from the one that produced the hash fails its digest check;
            // duplicate OIDs just overwrite with the same value.
            hashes.put(((SignerInformation) signerInfo).getDigestAlgOID(), hash);
        }
        try {
            // Replaces the first CMS object; the signers checked below come from this rebuilt one.
            cms = new CMSSignedData(hashes, signature);
        } catch (CMSException exception) {
            throw new SignatureDamagedException("Could not input hash in CMS!", exception);
        }

        // Получаем сертификаты подписантов
        Map<SignerInformation, X509Certificate> signersMap =
                CmsUtil.getCertificatesFromSignature(cms);

        for (SignerInformation signerInfo : signersMap.keySet()) {
            verifySingleSignerWithHash(signerInfo, signersMap.get(signerInfo), hash);
        }

    }

    /**
     * The digest check needs no time, but expiry, OCSP and chain checks all use the time-stamp's
     * generation time, so the response must be read before them.
     */
    private void verifySingleSigner(SignerInformation signerInfo, X509Certificate certificate, byte[] signedData)
            throws CmsNotContainsTspException, MessageDigestVerificationException,
            CertificateNotYetValidException, CertificateExpiredException,
            CmsNotContainsOcspException, CertificateStatusException,
            CertificatePermissionException, DefectCertificateException,
            CRLVerificationException, UnknownCaException,
            TimeStampValidationException, SignatureDamagedException {
        // Проверка хеша данных
        verifyMessageDigest(signerInfo, certificate);

        // Берем TSP ответ и получаем дату
        TimeStampResponse response = getTspFromSignerInfo(signerInfo);
        Date signTime = TimeStampUtil.getDateFromTimeStamp(response);

        // Проверка на просроченность сертификата
        CertificateUtil.validateCertificateExpire(certificate, signTime);

        // Проверка статуса сертификата
        verifyOcsp(certificate, signerInfo, signTime);

        // Проверка прав сертификата
        checkCertificatePermissions(certificate);

        // Проверка цепочки сертификатов
        CertificateChainUtil.validateCertificateChain(certificate, signTime);

        // Проверка TSP ответа
        TimeStampUtil.validateTimeStamp(response, signerInfo.getSignature(), certificate);
    }

    /**
     * The digest check sees the caller's hash through the CMS rebuilt by verifyWithHash; the
     * time-stamp is still validated over the signer's signature value, not over the hash.
     */
    private void verifySingleSignerWithHash(SignerInformation signerInfo, X509Certificate certificate, byte[] hash)
            throws CmsNotContainsTspException, MessageDigestVerificationException,
            CertificateNotYetValidException, CertificateExpiredException,
            CmsNotContainsOcspException, CertificateStatusException,
            CertificatePermissionException, DefectCertificateException,
            CRLVerificationException, UnknownCaException,
            TimeStampValidationException, SignatureDamagedException {
        // Проверка хеша данных
        verifyMessageDigest(signerInfo, certificate);

        // Берем TSP ответ и получаем дату
        TimeStampResponse response = getTspFromSignerInfo(signerInfo);
        Date signTime = TimeStampUtil.getDateFromTimeStamp(response);

        // Проверка на просроченность сертификата
        CertificateUtil.validateCertificateExpire(certificate, signTime);

        // Проверка статуса сертификата
        verifyOcsp(certificate, signerInfo, signTime);

        // Проверка прав сертификата
        checkCertificatePermissions(certificate);

        // Проверка цепочки сертификатов
        CertificateChainUtil.validateCertificateChain(certificate, signTime);

        // Проверка TSP ответа
        TimeStampUtil.validateTimeStamp(response, signerInfo.getSignature(), certificate);
    }

    /**
     * The OCSP response must report a good status, belong to this certificate and its issuer, and
     * have a date acceptable for the signing time.
     */
    private void verifyOcsp(X509Certificate certificate, SignerInformation signerInfo,
                            Date signTime) throws
            CmsNotContainsOcspException, CertificateStatusException,
            SignatureDamagedException, UnknownCaException {
        OCSPResp ocspResponse;
        try {
            ocspResponse = getOcspFromSignerInfo(signerInfo);
            OCSPUtil.validateStatus(ocspResponse);
            OCSPUtil.validateCertificateAndResponseLink(
                    certificate,
                    CertificateUtil.getIssuerCertificate(certificate),
                    ocspResponse
            );
            OCSPUtil.validateResponseDate(ocspResponse, signTime);
        } catch (IssuerCertificateNotFoundException notFoundException) {
            // A missing issuer means the certificate's CA is not known locally.
            throw new UnknownCaException(notFoundException);
        } catch (CertificateStatusException | CmsNotContainsOcspException statusException) {
            //Пропускаем свои исключения
            throw statusException;
        } catch (Exception exception) {
            //Прерываем проверку из-за сбойного OCSP
            throw new SignatureDamagedException("OCSP_HAS_BROKEN", exception);
        }

        // The OCSP responder's own certificate must have a resolvable issuer; the returned issuer
        // is discarded, and any exception here becomes UnknownCaException.
        try {
            X509Certificate ocspCertificate =
                    OCSPUtil.getCertificateFromResponse(ocspResponse);
            CertificateUtil.getIssuerCertificate(ocspCertificate);
        } catch (Exception exception) {
            throw new UnknownCaException(exception);
        }

    }

    /**
     * The time-stamp response is read from the unsigned attributes, whereas the OCSP response is
     * read from the signed ones; absence and a corrupt encoding are reported as different
     * exceptions.
     */
    private TimeStampResponse getTspFromSignerInfo(SignerInformation signerInfo)
            throws CmsNotContainsTspException, SignatureDamagedException {
        DERObject tspResponseObject = AttributeUtil.getAttributeObject(
                signerInfo.getUnsignedAttributes(),
                SignedAttributeIdentifiers.TSP_RESPONSE);
        if (tspResponseObject == null) {
            throw new CmsNotContainsTspException();
        }

        try {
            return new TimeStampResponse(tspResponseObject.getEncoded());
        } catch (Exception e) {
            throw new SignatureDamagedException("TSP_HAS_BROKEN", e);
        }
    }

    /**
     * The attribute value must be an octet string holding the encoded OCSP response; another type
     * fails the cast and is wrapped below.
     */
    private OCSPResp getOcspFromSignerInfo(SignerInformation signerInfo)
            throws CmsNotContainsOcspException {
        try {
            DEROctetString ocspResponseString =
                    (DEROctetString) AttributeUtil.getAttributeObject(
                            signerInfo.getSignedAttributes(),
                            SignedAttributeIdentifiers.OCSP_RESPONSE);
            if (ocspResponseString == null) {
                throw new CmsNotContainsOcspException();
            }
            return new OCSPResp(ocspResponseString.getOctets());
        } catch (CmsNotContainsOcspException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
