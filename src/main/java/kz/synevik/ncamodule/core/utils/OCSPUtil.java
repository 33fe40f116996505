/*
 * Builds, sends and checks OCSP requests for one certificate, and offers static helpers that read
 * the status, the responder certificate, the produced time and the serial link from a response. An
 * instance settles the issuer certificate and responder URL when it is constructed, either looked
 * up from the certificate or taken as given. getOCSPResponse builds a request carrying a fresh
 * 16-byte nonce and sends it by GET or POST depending on its encoded size. It then checks the
 * response status and compares the returned nonce with the one it sent. Each request overwrites
 * the stored nonce, so validation always compares against the most recently generated value.
 */
package kz.synevik.ncamodule.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.ocsp.BasicOCSPResp;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.CertificateStatus;
import kz.gov.pki.kalkan.ocsp.OCSPException;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.ocsp.OCSPRespStatus;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.OcspException;
import kz.synevik.ncamodule.core.exceptions.UnknownOcspAddressException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateStatusException;
import kz.synevik.ncamodule.core.log.LoggingPoint;

public final class OCSPUtil {
    private final X509Certificate certificate;
    private final X509Certificate issuerCertificate;
    private final String serverUrl;
    /**
     * Written by generateNonce and read by verifySecuredNumber; it stays null until the first
     * request is built.
     */
    private byte[] randomSecuredNumber;

    /**
     * Looks up the issuer certificate and OCSP URL from the certificate itself through
     * CertificateUtil; either lookup can throw.
     */
    public OCSPUtil(X509Certificate certificate) throws Exception {
        this.issuerCertificate = CertificateUtil.getIssuerCertificate(certificate);
        this.serverUrl = CertificateUtil.getUrlToOcsp(certificate);
        this.certificate = certificate;
    }

    /**
     * Uses the supplied issuer certificate and responder URL directly, without any lookup.
     */
    public OCSPUtil(X509Certificate certificate, X509Certificate issuerCertificate, String ocspUrl) {
        this.issuerCertificate = issuerCertificate;
        this.serverUrl = ocspUrl;
        this.certificate = certificate;
    }

    public OCSPResp getOCSPResponse() throws OcspException {
        OCSPReq ocspReq = createOCSPReq();
        return sendRequest(ocspReq);
    }

    /**
     * Same request flow as getOCSPResponse, but returns the encoded response bytes instead of the
     * parsed object.
     */
    public byte[] getBinaryOCSPResponse() throws OcspException, IOException {
        OCSPReq ocspReq = createOCSPReq();
        OCSPResp response = sendRequest(ocspReq);
        return response.getEncoded();
    }

    /**
     * Reads only the first SingleResp, which fits requests built by this class because
     * createOCSPReq adds exactly one certificate ID.
     */
    public static CertificateStatus getCertificateStatusFromResponse(OCSPResp response) throws OCSPException {
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        SingleResp[] singleResponse = basicOCSPResp.getResponses();

        SingleResp singleResp = singleResponse[0];
        return (CertificateStatus) singleResp.getCertStatus();
    }

    /**
     * Returns the first certificate embedded by the responder. Any failure, including an empty
     * certificate array, surfaces as an OCSPException that carries the original message.
     */
    public static X509Certificate getCertificateFromResponse(OCSPResp response) throws OCSPException {
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        try {
            return basicOCSPResp.getCerts(ProviderManager.getProviderName())[0];
        } catch (Exception e) {
            throw new OCSPException(e.getMessage());
        }
    }

    /**
     * Compares only the serial number in the first response entry with the certificate's serial
     * number.
     */
    public static void validateCertificateAndResponseLink(X509Certificate certificate, X509Certificate issuerCertificate, OCSPResp response) throws OCSPException {
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        try {
            CertificateID certIdFromResponse = basicOCSPResp.getResponses()[0].getCertID();
            boolean success = certIdFromResponse.getSerialNumber().equals(certificate.getSerialNumber());

            if (!success) {
                throw new OCSPException("OCSP response is not for current certificate!");
            }
        } catch (OCSPException ex) {
            throw ex;
        } catch (Exception e) {
            throw new OCSPException(e.getMessage());
        }
    }

    /**
     * The produced-at time is copied into a new Date; DefaultSignatureGenerator uses it as the
     * signing time.
     */
    public static Date getProducedDate(OCSPResp response) throws OCSPException {
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        return new Date(basicOCSPResp.getProducedAt().getTime());
    }

    /**
     * Accepts a response whose produced time lies within five minutes of checkDate, in either
     * direction. For example, a difference of 300000 ms passes because the check is strictly
     * greater-than, while 300001 ms fails.
     */
    public static void validateResponseDate(OCSPResp response, Date checkDate) throws OCSPException {
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        long checkDateTime = checkDate.getTime();
        long factDateTime = basicOCSPResp.getProducedAt().getTime();

        long timeDiff = Math.abs(factDateTime - checkDateTime);

        long oneMinute = 60 * 1000;
        if (timeDiff > 5 * oneMinute) {
            throw new OCSPException("OCSP response expired!");
        }
    }

    /**
     * A revoked status maps to CertificateStatusException code 1 and an unknown status to code 2,
     * while GOOD returns normally.
     */
    public static void validateStatus(OCSPResp response) throws OCSPException, CertificateStatusException {
        CertificateStatus status = getCertificateStatusFromResponse(response);
        if (status != CertificateStatus.GOOD) {
            if (status instanceof RevokedStatus)
                throw new CertificateStatusException(1);
            if (status instanceof UnknownStatus)
                throw new CertificateStatusException(2);
        }
    }

    /**
     * Picks the hash from text in the issuer certificate's own issuer DN. A DN containing GOST
     * uses HASH_GOST34311 and one containing RSA uses HASH_GOST34311GT, checked in that order. Any
     * other DN falls through to an identifier built by GostCertID.
     */
    private static CertificateID createCertificateID(X509Certificate certificate,
                                                     X509Certificate issuerCertificate) throws OCSPException {
        String issuerDN = issuerCertificate.getIssuerDN().toString();
        if (issuerDN.contains("GOST")) {
            return new CertificateID(
                    CertificateID.HASH_GOST34311,
                    issuerCertificate,
                    certificate.getSerialNumber(), "KALKAN");
        } else if (issuerDN.contains("RSA")) {
            return new CertificateID(
                    CertificateID.HASH_GOST34311GT,
                    issuerCertificate,
                    certificate.getSerialNumber(), "KALKAN");
        }

        GostCertID newCertID = new GostCertID(issuerCertificate, certificate.getSerialNumber());
        return new CertificateID(newCertID.toASN1Object());
    }

    /**
     * Variant that takes the hash algorithm OID from the caller instead of inferring it from a DN.
     */
    private static CertificateID createCertificateID(X509Certificate certificate,
                                                     X509Certificate issuerCertificate,
                                                     String hashAlgorithmOID) throws OCSPException {
        return new CertificateID(
                hashAlgorithmOID,
                issuerCertificate,
                certificate.getSerialNumber(), "KALKAN");
    }

    /**
     * Creates a fresh 16-byte random nonce, stores it for the later comparison, and wraps it as a
     * non-critical OCSP nonce extension. The extension value is an OCTET STRING nested inside
     * another one, and verifySecuredNumber unwraps the same two layers when it reads the reply.
     */
    private X509Extensions generateNonce() {
        SecureRandom sr = new SecureRandom();
        this.randomSecuredNumber = new byte[16];
        sr.nextBytes(this.randomSecuredNumber);

        Hashtable<DERObjectIdentifier, X509Extension> extensions = new Hashtable<>();
        X509Extension nonceExtension = new X509Extension(false,
                new DEROctetString(new DEROctetString(this.randomSecuredNumber)));

        extensions.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExtension);

        return new X509Extensions(extensions);
    }

    /**
     * Any failure while building the certificate ID or the request is reported as an OcspException
     * with UNKNOWN_CAUSE, keeping the original exception as its cause.
     */
    private OCSPReq createOCSPReq() throws OcspException {
        try {
            CertificateID certificateID = createCertificateID(certificate, issuerCertificate);

            OCSPReqGenerator gen = new OCSPReqGenerator();
            gen.addRequest(certificateID);
            gen.setRequestExtensions(generateNonce());

            return gen.generate();
        } catch (Exception e) {
            throw new OcspException(OcspException.UNKNOWN_CAUSE, e);
        }
    }

    /**
     * Sends the request, turns an unknown host into UnknownOcspAddressException naming the URL,
     * and validates the status and nonce before returning. OcspException instances pass through
     * unchanged. Anything else caught, such as the SecurityException from a nonce mismatch, is
     * wrapped as an OcspException.
     */
    private OCSPResp sendRequest(OCSPReq request) throws OcspException {
        LoggingPoint.log("Start send OCSP request");
        try {
            byte[] encoded = request.getEncoded();

            OCSPResp response;
            // A 255-byte request still goes out by GET, while a request of 256 bytes or more is
            // posted.
            try {
                // Short requests go as GET with the Base64 request in the path, longer ones as POST
                if (encoded.length < 256)
                    response = sendGetRequest(encoded);
                else
                    response = sendPostRequest(encoded);
            } catch (UnknownHostException e) {
                throw new UnknownOcspAddressException(serverUrl);
            }

            validationResponse(response);
            return response;
        } catch (OcspException ex) {
            throw ex;
        } catch (Exception e) {
            throw new OcspException(OcspException.UNKNOWN_CAUSE, e);
        } finally {
            LoggingPoint.log("Finish sent OCSP request");
        }
    }

    /**
     * Appends the Base64 form of the request to the responder URL after a slash. Caching is
     * disabled both by headers and on the connection, so each check reaches the responder.
     */
    private OCSPResp sendGetRequest(byte[] encoded) throws IOException {
        String path = Base64.encodeStr(encoded);

        LoggingPoint.log("OCSP GET request to " + serverUrl + "/" + path);
        URL url = new URL(serverUrl + "/" + path);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
        con.setRequestProperty("Pragma", "no-cache");
        con.setRequestProperty("Expires", "0");
        con.setUseCaches(false);

        // The reply body is parsed straight from the stream; with an HTTP error status,
        // getInputStream throws an IOException instead.
        InputStream in = con.getInputStream();
        OCSPResp response = new OCSPResp(in);

        in.close();
        con.disconnect();
        return response;
    }

    /**
     * Posts the raw encoded request with the application/ocsp-request content type and the same
     * no-cache settings as the GET path.
     */
    private OCSPResp sendPostRequest(byte[] encoded) throws IOException {
        LoggingPoint.log("OCSP POST request to " + serverUrl);
        URL url = new URL(serverUrl);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
        con.setRequestProperty("Pragma", "no-cache");
        con.setRequestProperty("Expires", "0");
        con.setUseCaches(false);

        // The body is written and the stream closed before the reply is read; setDoOutput(true)
        // above is needed for getOutputStream to be allowed.
        OutputStream os = con.getOutputStream();
        os.write(encoded);
        os.close();

        InputStream in = con.getInputStream();
        OCSPResp response = new OCSPResp(in);

        in.close();
        con.disconnect();
        return response;
    }

    // A response without a nonce extension is accepted; otherwise the nonce must match the one sent
    private boolean verifySecuredNumber(BasicOCSPResp response) throws IOException {
        // The extension value comes back still wrapped in an OCTET STRING, which is why two
        // parsing passes follow.
        byte[] respNonceExt = response.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        if (respNonceExt == null)
            return true;

        ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
        DERObject derObj = asn1In.readObject();
        asn1In.close();

        byte[] extV = DEROctetString.getInstance(derObj).getOctets();
        asn1In = new ASN1InputStream(extV);
        derObj = asn1In.readObject();
        asn1In.close();
        // Compares against the nonce from the most recent generateNonce call on this instance.
        return Arrays.equals(this.randomSecuredNumber, DEROctetString.getInstance(derObj).getOctets());
    }

    /**
     * Rejects any status other than SUCCESSFUL before the response object is touched, then rejects
     * a nonce mismatch with a SecurityException.
     */
    private void validationResponse(OCSPResp response) throws OCSPException, IOException, SecurityException {
        if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            throw new OCSPException("Unsuccessful request! Status: " + response.getStatus());
        }

        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();

        if (!verifySecuredNumber(basicOCSPResp))
            throw new SecurityException("Receive fake response!");
    }
}
