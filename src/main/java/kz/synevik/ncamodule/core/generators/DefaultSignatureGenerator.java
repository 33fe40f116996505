/*
 * Produces a Base64-encoded detached CMS signature over caller-supplied bytes, enriched with an
 * OCSP response and a timestamp. sign first fetches an OCSP response for the key's certificate and
 * uses its produced-at time as the signing time. It passes that time, the encoded response and
 * filesNames into the signed attribute table. The generator then signs with a digest chosen from
 * the certificate's signature algorithm and embeds only the signer certificate. Afterwards the
 * signature value is timestamped and attached as unsigned attributes, so the OCSP call must come
 * before signing and the timestamp after it.
 */
package kz.synevik.ncamodule.core.generators;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerId;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.synevik.ncamodule.core.attributes.AttributeBuilder;
import kz.synevik.ncamodule.core.attributes.EsedoAttributeDirector;
import kz.synevik.ncamodule.core.keys.KeyLoader;
import kz.synevik.ncamodule.core.log.LoggingPoint;
import kz.synevik.ncamodule.core.utils.OCSPUtil;
import kz.synevik.ncamodule.core.utils.TimeStampToAttributeTableConverter;
import kz.synevik.ncamodule.core.utils.TimeStampUtil;

public class DefaultSignatureGenerator implements SignatureGenerator {

    /**
     * Passed unchanged to the EsedoAttributeDirector each time a signed attribute table is built,
     * so it appears in every signature this instance creates.
     */
    private final String filesNames;

    public DefaultSignatureGenerator(final String filesNames) {
        this.filesNames = filesNames;
    }

    @Override
    public String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception {
        // Delegates with isDigested set to false, so the digest algorithm comes from the
        // certificate's signature algorithm.
        return sign(keyLoader, dataForSign, false);
    }

    @Override
    public String sign(KeyLoader keyLoader, byte[] dataForSign, boolean isDigested) throws Exception {
        X509Certificate certificate = keyLoader.getCertificate();

        // The OCSP round trip happens before any signing; the responder's produced-at time, not
        // the local clock, becomes the signing time.
        OCSPUtil ocspUtil = new OCSPUtil(certificate);
        OCSPResp ocspResponse = ocspUtil.getOCSPResponse();
        LoggingPoint.log("OCSPResponse: " + Base64.encodeStr(ocspResponse.getEncoded()));
        Date signTime = OCSPUtil.getProducedDate(ocspResponse);

        // Both values are logged in milliseconds so that skew between the OCSP responder and this
        // machine can be compared.
        debugLocalTime(signTime);

        AttributeTable signedAttributesTable = createSignedAttributeTable(certificate,
                ocspResponse.getEncoded(),
                signTime);

        // The store holds only the signer certificate, so the resulting CMS carries no issuer
        // chain.
        CertStore chainStore = createCertStore(certificate);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        String algorithm = getDigestAlgorithm(certificate, isDigested);

        // Unsigned attributes are null at this stage because the timestamp has to cover the
        // signature value, which exists only after generate runs.
        generator.addSigner(keyLoader.getPrivateKey(),
                certificate,
                algorithm,
                signedAttributesTable,
                (AttributeTable) null);

        generator.addCertificatesAndCRLs(chainStore);
        CMSProcessable content = new CMSProcessableByteArray(dataForSign);
        try {
            // Passing false leaves the content out of the CMS structure, which makes the signature
            // detached; KALKAN names the provider that performs the signing.
            CMSSignedData cmsSignedData = generator.generate(content, false, "KALKAN");
            cmsSignedData = addUnsignedAttributes(certificate, cmsSignedData);
            byte[] sign = cmsSignedData.getEncoded();
            return Base64.encodeStr(sign);
        } catch (Exception e) {
            // This also catches the RuntimeException thrown by the timestamp step, so every
            // failure here reaches the caller wrapped, with its cause kept.
            LoggingPoint.log(e.getMessage());
            throw new Exception("Could not create sign!", e);
        }
    }

    /**
     * Finds the signer entry by the certificate's issuer and serial number. It then builds a
     * replacement entry that carries the timestamp as unsigned attributes and returns new signed
     * data holding the rebuilt signer store. The library returns new objects here rather than
     * changing the existing ones.
     */
    private CMSSignedData addUnsignedAttributes(X509Certificate certificate, CMSSignedData cmsSignedData) {
        SignerId selector = new SignerId();
        selector.setSerialNumber(certificate.getSerialNumber());
        selector.setIssuer(certificate.getIssuerX500Principal());

        SignerInformation signerInfo = cmsSignedData.getSignerInfos().get(selector);
        Collection<SignerInformation> signerInfos = cmsSignedData.getSignerInfos().getSigners();
        // The old entry is removed first so the rebuilt store holds this signer once, not both the
        // original and its replacement.
        signerInfos.remove(signerInfo);

        AttributeTable unsignedAttrTable = createUnsignedAttributeTable(certificate, signerInfo.getSignature());

        signerInfos.add(SignerInformation.replaceUnsignedAttributes(signerInfo, unsignedAttrTable));
        SignerInformationStore signerInformationStore = new SignerInformationStore(signerInfos);

        return CMSSignedData.replaceSigners(cmsSignedData, signerInformationStore);
    }

    private void debugLocalTime(Date signTime) {
        LoggingPoint.log("signTime: " + signTime.getTime());
        Date currentDate = new Date(System.currentTimeMillis());
        LoggingPoint.log("currentDate: " + currentDate.getTime());
    }

    /**
     * Requests a timestamp over the raw signature bytes, validates the reply against the very
     * request that was sent, and converts it into an attribute table. Any failure becomes an
     * unchecked exception.
     */
    private AttributeTable createUnsignedAttributeTable(X509Certificate certificate, byte[] signature) {
        try {
            TimeStampUtil tsu = new TimeStampUtil(signature, certificate.getSerialNumber());
            TimeStampRequest tsr = tsu.buildRequest(certificate);
            TimeStampResponse timeStampResponse = tsu.sendRequest(tsr);
            LoggingPoint.log("TSPResponse: " + Base64.encodeStr(timeStampResponse.getEncoded()));
            timeStampResponse.validate(tsr);
            return TimeStampToAttributeTableConverter.convert(timeStampResponse);
        } catch (Exception e) {
            throw new RuntimeException("Could not create unsigned attributes!", e);
        }
    }

    private AttributeTable createSignedAttributeTable(X509Certificate certificate, byte[] ocspResponse, Date signingTime) {
        AttributeBuilder builder = new AttributeBuilder();
        // Combines the certificate, the encoded OCSP response, filesNames and the OCSP-derived
        // signing time into the signed attribute set.
        EsedoAttributeDirector director = new EsedoAttributeDirector(builder, certificate, ocspResponse, filesNames, signingTime, null);
        return director.make();
    }

    /**
     * When the caller says the data is already digested, a fixed algorithm OID string is returned
     * whatever the certificate; otherwise the choice follows the certificate.
     */
    private static String getDigestAlgorithm(X509Certificate certificate, boolean isDigested) {
        if (isDigested) {
            return "1.2.398.3.10.1.3";
        }

        return extractDigestAlgorithm(certificate);
    }

    /**
     * Maps the certificate's signature algorithm OID to a digest name. The two RSA OIDs give SHA-1
     * and SHA-256, and the two KNCA OIDs give their matching GOST digests. Any other OID falls
     * through to the GOST GT digest; for example, a certificate signed with
     * sha256WithRSAEncryption yields DIGEST_SHA256.
     */
    public static String extractDigestAlgorithm(X509Certificate certificate) {
        if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            return CMSSignedDataGenerator.DIGEST_SHA1;
        } else if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            return CMSSignedDataGenerator.DIGEST_SHA256;
        } else if (certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            return CMSSignedDataGenerator.DIGEST_GOST34311_95;
        } else if (certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
            return CMSSignedDataGenerator.DIGEST_GOST3411_2015_512;
        } else {
            return CMSSignedDataGenerator.DIGEST_GOST3411_GT;
        }
    }

    private static CertStore createCertStore(X509Certificate certificate) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        list.add(certificate);
        // Collection is the standard CertStore type backed by an in-memory list; here it is
        // created through the KALKAN provider.
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "KALKAN");
    }
}
