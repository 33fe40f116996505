/*
 * Base for CMS signature verifiers. Subclasses implement verify, over the signature and its signed
 * data, or verifyWithHash, over a digest of that data, and call the two protected helpers to check
 * the signer. verifyMessageDigest checks the signer's signature value against a certificate, using
 * the provider named by ProviderManager. checkCertificatePermissions checks the certificate's
 * policies first and its extended key usages second. Both check lists are per-instance state that
 * each call reads, so a setter must run before verifying for its value to count.
 */
package kz.synevik.ncamodule.core.verificators;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.CRLVerificationException;
import kz.synevik.ncamodule.core.exceptions.SignatureDamagedException;
import kz.synevik.ncamodule.core.exceptions.UnknownCaException;
import kz.synevik.ncamodule.core.exceptions.certificates.DefectCertificateException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateForAuthenticationException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateNoHavePermissionsForSignException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificatePermissionException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateStatusException;
import kz.synevik.ncamodule.core.exceptions.verification.CmsNotContainsOcspException;
import kz.synevik.ncamodule.core.exceptions.verification.CmsNotContainsTspException;
import kz.synevik.ncamodule.core.exceptions.verification.MessageDigestVerificationException;
import kz.synevik.ncamodule.core.exceptions.verification.TimeStampValidationException;
import kz.synevik.ncamodule.core.utils.CertificatePermission;
import kz.synevik.ncamodule.core.utils.CertificatePermissionUtil;
import kz.synevik.ncamodule.core.utils.CertificatePolicy;

/**
 * Verifies CMS signatures; the signer's certificate must meet the allowed policies and, unless the
 * list is emptied, hold one of the extended key usages to check.
 */
public abstract class CmsSignVerification {

    /**
     * Defaults to ENTITY_WITH_SIGN_PERM and TOP_HEAD. Arrays.asList gives a fixed-size list, so
     * the setter is the only way to change it.
     */
    private List<CertificatePermission> permissionsForCheck =
            Arrays.asList(CertificatePermission.ENTITY_WITH_SIGN_PERM, CertificatePermission.TOP_HEAD);
    /**
     * Defaults to SIGN only, so any certificate lacking that policy fails the first stage of
     * checkCertificatePermissions unless the setter widens this list.
     */
    private List<CertificatePolicy> allowedCertificatePolicies = Collections.singletonList(CertificatePolicy.SIGN);

    /**
     * Implementations verify the CMS signature against the full signed data and report each kind
     * of failure as its own checked exception.
     */
    public abstract void verify(byte[] signature, byte[] signedData)
            throws SignatureDamagedException, MessageDigestVerificationException, CertificatePermissionException,
            CmsNotContainsTspException, TimeStampValidationException, DefectCertificateException,
            CertificateStatusException, CRLVerificationException, CertificateNotYetValidException,
            UnknownCaException, CertificateExpiredException, CmsNotContainsOcspException;

    /**
     * Same contract as verify, but takes a digest of the data instead of the data itself.
     */
    public abstract void verifyWithHash(byte[] signature, byte[] hash)
            throws SignatureDamagedException, MessageDigestVerificationException, CertificatePermissionException,
            CmsNotContainsTspException, TimeStampValidationException, DefectCertificateException,
            CertificateStatusException, CRLVerificationException, CertificateNotYetValidException,
            UnknownCaException, CertificateExpiredException, CmsNotContainsOcspException;

    /**
     * Stores the given list itself, and checkCertificatePermissions reads it on every call.
     */
    public void setPermissionsForCheck(List<CertificatePermission> permissionsForCheck) {
        this.permissionsForCheck = permissionsForCheck;
    }

    public void setAllowedCertificatePolicies(List<CertificatePolicy> allowedCertificatePolicies) {
        this.allowedCertificatePolicies = allowedCertificatePolicies;
    }

    /**
     * Both an exception from the provider's check and a plain false result become
     * MessageDigestVerificationException. In the false case the cause is null, and the cast
     * selects the constructor that takes an Exception.
     */
    protected void verifyMessageDigest(SignerInformation signerInfo, X509Certificate certificate)
            throws MessageDigestVerificationException {
        boolean verified;
        try {
            verified = signerInfo.verify(certificate, ProviderManager.getProviderName());
        } catch (Exception exception) {
            throw new MessageDigestVerificationException(exception);
        }
        if (!verified) {
            throw new MessageDigestVerificationException((Exception) null);
        }
    }

    /**
     * Runs in two stages, policies and then usages, and the first failure ends the check.
     */
    protected void checkCertificatePermissions(X509Certificate certificate) throws CertificatePermissionException {
        try {
            CertificatePermissionUtil.checkPolicies(certificate,
                    allowedCertificatePolicies.toArray(new CertificatePolicy[0]));
        } catch (CertificatePermissionException permissionException) {
            // When the policy check fails and the key is for authentication, the failure is
            // reported as CertificateForAuthenticationException, so callers can tell that case
            // apart. Any other policy failure is rethrown unchanged.
            if (CertificatePermissionUtil.isKeyForAuth(certificate)) {
                throw new CertificateForAuthenticationException();
            }
            throw permissionException;
        }

        if (!permissionsForCheck.isEmpty()) {
            try {
                // Both a missing usage and a DefectCertificateException raised while reading the
                // extension become CertificateNoHavePermissionsForSignException, and the original
                // cause is dropped.
                CertificatePermissionUtil.checkOptionalExtensionPermissions(certificate,
                        permissionsForCheck.toArray(new CertificatePermission[0]));
            } catch (CertificatePermissionException | DefectCertificateException exception) {
                throw new CertificateNoHavePermissionsForSignException();
            }
        }
    }
}
