/*
 * Checks what an X.509 certificate may be used for. Key usage bits are tested by position in
 * getKeyUsage's array, and extended key usages are matched by OID string. The boolean helpers turn
 * those checks into true or false by catching their exceptions, and checkPolicies combines the
 * sign and auth helpers.
 */
package kz.synevik.ncamodule.core.utils;

import java.security.cert.X509Certificate;
import java.util.List;

import kz.synevik.ncamodule.core.exceptions.certificates.DefectCertificateException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificatePermissionException;

/**
 * Класс для получения информации из сертификата Электронной цифровой подписи
 */
public class CertificatePermissionUtil {
    /**
     * These are positions in the boolean array from getKeyUsage, in key usage bit order:
     * digitalSignature at 0 through decipherOnly at 8.
     */
    public static final int DIGITAL_SIGNATURE_PERMISSION_INDEX = 0;
    public static final int NON_REPUDIATION_PERMISSION_INDEX = 1;
    public static final int KEY_ENCIPHERMENT_PERMISSION_INDEX = 2;
    public static final int DATA_ENCIPHERMENT_PERMISSION_INDEX = 3;
    public static final int KEY_AGREEMENT_PERMISSION_INDEX = 4;
    public static final int KEY_CERT_SIGN_PERMISSION_INDEX = 5;
    public static final int CRL_SIGN_PERMISSION_INDEX = 6;
    public static final int ENCIPHER_ONLY_PERMISSION_INDEX = 7;
    public static final int DECIPHER_ONLY_PERMISSION_INDEX = 8;

    public static void checkPolicies(X509Certificate certificate, CertificatePolicy... allowedPolicies)
        throws CertificatePermissionException {
        // Passes as soon as any one allowed policy is met. With no policies given, or none met,
        // CertificatePermissionException is thrown. For example, checking AUTH and SIGN on a
        // certificate with digitalSignature and keyEncipherment set returns at AUTH.
        for (CertificatePolicy allowedPolicy : allowedPolicies) {
            switch (allowedPolicy) {
                case AUTH:
                    if (isKeyForAuth(certificate)) {
                        return;
                    }
                    break;
                case SIGN:
                    if (isKeyForSign(certificate)) {
                        return;
                    }
                    break;
            }
        }

        throw new CertificatePermissionException();
    }

    public static void checkPermissions(X509Certificate certificate, int... flags)
        throws DefectCertificateException, CertificatePermissionException {
        try {
            boolean[] usages = certificate.getKeyUsage();

            // Every flag must be set, and with no flags the check passes. A null array from a
            // certificate without key usage, or an index past the array's end, is reported as
            // DefectCertificateException.
            for (int flag : flags) {
                if (!usages[flag]) {
                    throw new CertificatePermissionException();
                }
            }
        } catch (CertificatePermissionException permissionException) {
            // Rethrown before the general catch, so a missing permission is not turned into
            // DefectCertificateException.
            throw permissionException;
        } catch (Exception exception) {
            throw new DefectCertificateException(exception);
        }
    }

    public static void checkExtensionPermissions(X509Certificate certificate, CertificatePermission... flags)
        throws DefectCertificateException, CertificatePermissionException {
        try {
            // getExtendedKeyUsage returns null when the certificate has no such extension. The
            // resulting NullPointerException becomes DefectCertificateException.
            List<String> usages = certificate.getExtendedKeyUsage();

            // All listed OIDs are required.
            for (CertificatePermission flag : flags) {
                if (!usages.contains(flag.toString())) {
                    throw new CertificatePermissionException();
                }
            }
        } catch (CertificatePermissionException permissionException) {
            throw permissionException;
        } catch (Exception exception) {
            throw new DefectCertificateException(exception);
        }
    }

    public static void checkOptionalExtensionPermissions(X509Certificate certificate, CertificatePermission... flags)
        throws DefectCertificateException, CertificatePermissionException {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();

            // Unlike checkExtensionPermissions, one matching OID is enough here. An empty list of
            // flags always throws CertificatePermissionException.
            for (CertificatePermission flag : flags) {
                if (usages.contains(flag.toString())) {
                    return;
                }
            }

            throw new CertificatePermissionException();
        } catch (CertificatePermissionException permissionException) {
            throw permissionException;
        } catch (Exception exception) {
            throw new DefectCertificateException(exception);
        }
    }

    /**
     * Возвращает true, если данным ключом можно подписывать документ, иначе - false
     *
     * @return статут "имеет ли право ключ ставить ЭЦП"
     */
    public static boolean isKeyForSign(X509Certificate certificate) {
        try {
            // Signing needs both digitalSignature and nonRepudiation. Any failure, including a
            // defective certificate, gives false.
            checkPermissions(certificate,
                DIGITAL_SIGNATURE_PERMISSION_INDEX,
                NON_REPUDIATION_PERMISSION_INDEX);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Возвращает true, если данный ключ сертификата можно использовать для аутентификации
     * в web, иначе - false
     *
     * @return true если данный ключ сертификата можно использовать для аутентификации
     */
    public static boolean isKeyForAuth(X509Certificate certificate) {
        try {
            // Auth needs digitalSignature and keyEncipherment. If either is absent or the usage
            // bits cannot be read, the result falls back to whether the issuer matches the fixed
            // issuer name below.
            checkPermissions(certificate,
                DIGITAL_SIGNATURE_PERMISSION_INDEX,
                KEY_ENCIPHERMENT_PERMISSION_INDEX);

            return true;
        } catch (Exception ignored) {
            return CertificateUtil.checkCertificateIssuer(certificate,
                "CN=Удостоверяющий центр Государственных органов,O=Республика Казахстан,C=KZ")
                || CertificateUtil.checkCertificateIssuer(certificate,
                "CN=Удостоверяющий центр Государственных органов,O=Республика Казахстан,C=KZ");
        }
    }

    public static boolean isEntityOfOrganization(X509Certificate certificate) {
        try {
            // Both ENTITY and ENTITY_OF_ORGANIZATION must be present.
            checkExtensionPermissions(certificate,
                CertificatePermission.ENTITY,
                CertificatePermission.ENTITY_OF_ORGANIZATION);

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isHavePermissionsForSign(X509Certificate certificate) {
        try {
            // Requires ENTITY plus at least one of ENTITY_WITH_SIGN_PERM or TOP_HEAD. A
            // certificate listing ENTITY and TOP_HEAD passes. One listing only ENTITY fails at the
            // second check and returns false.
            checkExtensionPermissions(certificate,
                CertificatePermission.ENTITY);

            checkOptionalExtensionPermissions(certificate,
                CertificatePermission.ENTITY_WITH_SIGN_PERM,
                CertificatePermission.TOP_HEAD);

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
