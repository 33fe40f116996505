/*
 * Builds a certificate chain by walking from a certificate up through its issuers. It then
 * validates the chain by checking each certificate's signature with the next one's public key.
 * Finally it checks each certificate's validity at the signing time.
 */
package kz.synevik.ncamodule.core.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.UnknownCaException;
import kz.synevik.ncamodule.core.exceptions.certificates.IssuerCertificateNotFoundException;
import kz.synevik.ncamodule.core.exceptions.certificates.RootCheckCertificateException;

public class CertificateChainUtil {
    private static final int MAX_DEPTH_FOR_CA = 5;

    public static List<X509Certificate> getCertificatesChain(X509Certificate certificate)
        throws RootCheckCertificateException, IssuerCertificateNotFoundException,
            InvalidKeyException, CertificateException, NoSuchAlgorithmException, SignatureException {
        if(certificate == null) {
            throw new IllegalArgumentException("certificate");
        }
        else {
            List<X509Certificate> chain = new ArrayList<>();
            int depth = 1;

            do {
                chain.add(certificate);
                if(CertificateUtil.isRoot(certificate)) {
                    break;
                }

                // depth counts the certificates already added. After the fifth add it is 5, so the
                // walk stops, whether or not that certificate is a root. This caps the chain at
                // five certificates.
                if(depth++ >= MAX_DEPTH_FOR_CA) {
                    break;
                }

                certificate = CertificateUtil.getIssuerCertificate(certificate);
            } while(true);

            return chain;
        }
    }

    public static void validateCertificateChain(X509Certificate targetCertificate, Date signingTime)
        throws UnknownCaException, RootCheckCertificateException, CertificateNotYetValidException, CertificateExpiredException {
        List<X509Certificate> chain;
        try {
            chain = getCertificatesChain(targetCertificate);
            // The loop stops one short of the end because the last certificate has no parent in
            // the list. Its own signature is therefore not checked here.
            for(int i = 0; i < chain.size() - 1; ++i) {
                X509Certificate actual = chain.get(i);
                X509Certificate parent = chain.get(i + 1);
                actual.verify(parent.getPublicKey(), ProviderManager.getProviderName());
            }
        } catch (Exception exception) {
            // Any failure while building or verifying the chain, including the exceptions that
            // getCertificatesChain declares, arrives here as UnknownCaException.
            throw new UnknownCaException(exception);
        }

        // Validity dates are checked only after every signature has passed, and against the
        // signing time rather than the current time.
        for (X509Certificate certificate : chain) {
            CertificateUtil.validateCertificateExpire(certificate, signingTime);
        }
    }
}
