/*
 * Finds and downloads certificate revocation lists. URLs are either given directly or read from a
 * certificate's CRL distribution point and freshest-CRL extensions, falling back to the static
 * default URL when an extension is absent. getCRL and getFreshestCRL fetch a CRL over HTTP GET
 * through a static cache keyed by URL and shared by all instances, and return null when their URL
 * is null. setDefaultUrlToCrl only affects instances built from a certificate after it is called,
 * because the URL is resolved in the constructor.
 */
package kz.synevik.ncamodule.core.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERTaggedObject;
import kz.gov.pki.kalkan.jce.provider.JDKX509CertificateFactory;
import kz.gov.pki.kalkan.jce.provider.X509CRLObject;
import kz.gov.pki.kalkan.util.Strings;
import kz.synevik.ncamodule.core.exceptions.CRLDownloadException;

public class CrlService {
    private static final String FRESHEST_CRL = "2.5.29.46";
    private static final String CRL_DISTRIBUTION_POINT = "2.5.29.31";
    /**
     * Entries are replaced only when their nextUpdate has passed; no code here removes them.
     */
    private static final Map<String, X509CRLObject> cachedCRLs = new ConcurrentHashMap<>();
    /**
     * Used for both the base and the delta URL when the extension is missing, so a certificate
     * without a freshest-CRL extension gets this default as its delta URL too.
     */
    private static String defaultUrlToCrl = null;
    private String urlToCrl;
    private String urlToFreshestCrl;

    public CrlService(String urlToCrl, String urlToFreshestCrl){
        this.urlToCrl = urlToCrl;
        this.urlToFreshestCrl = urlToFreshestCrl;
    }

    /**
     * A failure to read the base CRL URL propagates to the caller, while any failure for the delta
     * URL just leaves it null.
     */
    public CrlService(X509Certificate certificate) throws CRLException {

        this.urlToCrl = getCrlUrlFromCertificate(certificate);
        try {
            this.urlToFreshestCrl = getCrlDeltaUrlFromCertificate(certificate);
        } catch (Exception e) {//ignore if freshest crl does not exist
            this.urlToFreshestCrl = null;
        }
    }

    public static void setDefaultUrlToCrl(String defaultUrlToCrl) {
        CrlService.defaultUrlToCrl = defaultUrlToCrl;
    }

    private String getCrlUrlFromCertificate(X509Certificate certificate) throws CRLException {
        return getCrlUrlFromCertificate(certificate, CRL_DISTRIBUTION_POINT);
    }

    private String getCrlDeltaUrlFromCertificate(X509Certificate certificate) throws CRLException {
        return getCrlUrlFromCertificate(certificate, FRESHEST_CRL);
    }

    /**
     * Walks the extension as OCTET STRING, then the DistributionPoints SEQUENCE, then the first
     * element of the first distribution point, then the inner tagged full name. Any cast, index or
     * empty-list failure becomes one CRLException with a fixed message.
     */
    private String getCrlUrlFromCertificate(X509Certificate certificate, String extensionId) throws CRLException {
        try {

            final byte[] crlDistributionPointsExtension = certificate.getExtensionValue(extensionId);//2.5.29.31 2.5.29.46
            // The default may itself be null, which later makes getCRL or getFreshestCRL return
            // null.
            if (crlDistributionPointsExtension == null)
                return defaultUrlToCrl;

            DEROctetString oct = (DEROctetString) ASN1Object.fromByteArray(crlDistributionPointsExtension);
            DERSequence derSequenceDistributionPoints = (DERSequence) ASN1Object.fromByteArray(oct.getOctets());//DistributionPoints
            DERTaggedObject taggedObjectDistributionPoint = (DERTaggedObject) ((DERSequence) derSequenceDistributionPoints.getObjectAt(0)).getObjectAt(0);

            DERTaggedObject taggedObjectFullName = (DERTaggedObject) taggedObjectDistributionPoint.getObject();

            //The crl url can be stored in this tag as octet string or list of octet string type
            if (taggedObjectFullName.getObject() instanceof DERSequence) {//list of strings

                DERSequence sequenceFullName = (DERSequence) taggedObjectFullName.getObject();

                if (sequenceFullName.size() == 0)
                    throw new RuntimeException("Could not find CRL url in certificate!");

                // Only the first name in the list is used; any later URLs are ignored.
                DERTaggedObject objectInSequence = (DERTaggedObject) sequenceFullName.getObjectAt(0);
                return getUrlFromDerTaggedObject(objectInSequence);

            } else
                return getUrlFromDerTaggedObject((DERTaggedObject) taggedObjectFullName.getObject());

        } catch (Exception e) {
            throw new CRLException("Could not parse crl address from crt file!");
        }
    }

    private String getUrlFromDerTaggedObject(DERTaggedObject obj) {
        DEROctetString finalResult = (DEROctetString) obj.getObject();
        String res = Strings.fromUTF8ByteArray(finalResult.getOctets());
        return res.split("\n")[0];//for ldap problem (certificate sometimes have additional data)
    }

    public String getUrlToCrl() {
        return urlToCrl;
    }

    public String getUrlToFreshestCrl() {
        return urlToFreshestCrl;
    }

    public X509CRLObject getCRL() throws CRLDownloadException {
        return urlToCrl == null ? null : getCrlByUrl(urlToCrl);
    }

    public X509CRLObject getFreshestCRL() throws CRLDownloadException {
        return urlToFreshestCrl == null ? null : getCrlByUrl(urlToFreshestCrl);
    }

    private X509CRLObject getCrlByUrl(String url) throws CRLDownloadException {
        X509CRLObject crl = cachedCRLs.get(url);

        // Concurrent callers can both miss or see a stale entry and download at once; the later
        // put replaces the earlier CRL.
        if (crl == null
                || crl.getNextUpdate().before(new Date())//nextUpdate - date when crl is outdated
                ) {
            //Follow steps of downloading CRL and caching it
            crl = downloadCrlByUrl(url);
            cachedCRLs.put(url, crl);
        }

        return crl;
    }

    private X509CRLObject downloadCrlByUrl(String url) throws CRLDownloadException {
        try {
            final URL crlUrl = new URL(url);

            // A URL whose connection is not an HttpURLConnection fails this cast and surfaces as
            // CRLDownloadException.
            HttpURLConnection con = (HttpURLConnection) crlUrl.openConnection();
            con.setRequestMethod("GET");

            // The stream is closed and the connection disconnected even when CRL parsing throws.
            try (InputStream in = con.getInputStream()) {

                JDKX509CertificateFactory fact = new JDKX509CertificateFactory();
                return (X509CRLObject) fact.engineGenerateCRL(in);
            } finally {
                con.disconnect();
            }
        } catch (Exception exception) {
            throw new CRLDownloadException(exception);
        }
    }
}
