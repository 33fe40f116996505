/*
 * Turns a Base64 CMS signature into the certificates of its signers. The String overload decodes
 * the signature and rebuilds the CMS through updateDataInCMS with empty detached content. It then
 * delegates to the CMSSignedData overload, which looks up each signer's certificate by signer id
 * in the certificate store embedded in the CMS. Any parsing or lookup failure is rethrown as
 * SignatureDamagedException.
 */
package kz.synevik.ncamodule.core.utils;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.SignatureDamagedException;

public class CmsUtil {
    public static List<X509Certificate> getCertificatesFromSignature(String sign) throws SignatureDamagedException {
        byte[] decodedSignature = Base64.decode(sign);
        // Only the embedded certificates are read, so an empty content array is enough when the
        // signature is detached.
        final CMSSignedData cms = updateDataInCMS(decodedSignature, new byte[0]);

        Map<SignerInformation, X509Certificate> signersMap = getCertificatesFromSignature(cms);

        // The list is built from HashMap values, so its order is not tied to the order of signers
        // in the CMS.
        return new ArrayList<>(signersMap.values());
    }

    public static CMSSignedData updateDataInCMS(byte[] digitalSignature, byte[] signedData) throws SignatureDamagedException {
        try {
            CMSSignedData cms = new CMSSignedData(digitalSignature);
            // Non-null signed content means the data is attached, so the CMS is re-parsed from its
            // own encoding and signedData is ignored; otherwise signedData is bound as the
            // detached content.
            final boolean isAttachedContent = cms.getSignedContent() != null;

            if (isAttachedContent) {
                cms = new CMSSignedData(cms.getEncoded());
            } else {
                CMSProcessableByteArray data = new CMSProcessableByteArray(signedData);
                cms = new CMSSignedData(data, cms.getEncoded());
            }

            return cms;
        } catch (Exception exception) {
            throw new SignatureDamagedException("Could not input signedData in CMS!", exception);
        }
    }

    public static Map<SignerInformation, X509Certificate> getCertificatesFromSignature(CMSSignedData cms) throws SignatureDamagedException {
        try {
            final SignerInformationStore signers = cms.getSignerInfos();
            // The store type "Collection" is opened with the configured provider's name, so
            // ProviderManager must already have a provider.
            CertStore certs = cms.getCertificatesAndCRLs("Collection", ProviderManager.getProvider().getName());
            Map<SignerInformation, X509Certificate> signersMap = new HashMap<>();

            for (final Object o : signers.getSigners()) {
                final SignerInformation signer = (SignerInformation) o;
                // A signer with no matching certificate gets no entry; if several match, each put
                // overwrites the last, so the final match is kept.
                certs.getCertificates(signer.getSID()).forEach(x -> {
                    signersMap.put(signer, (X509Certificate) x);
                });
            }

            return signersMap;
        } catch (Exception exception) {
            throw new SignatureDamagedException("Could not get certificates in signature!", exception);
        }
    }
}
