/*
 * Builds time-stamp requests over a byte array, sends them to a time-stamp server over HTTP, and
 * reads and checks the responses. Two static fields are shared by every instance and by the static
 * methods: the nonce-check flag and the server address, which setTimeStampServerAddress must set
 * before any sendRequest. An instance holds the data and nonce; buildRequest digests the data into
 * a request, and sendRequest encodes it and sends it by GET or POST depending on its size. The
 * static validate methods rebuild the expected request and let TimeStampResponse.validate compare
 * the response with it.
 */
package kz.synevik.ncamodule.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.io.Streams;
import kz.synevik.ncamodule.core.SignedAttributeIdentifiers;
import kz.synevik.ncamodule.core.exceptions.UnknownTspAddressException;
import kz.synevik.ncamodule.core.exceptions.verification.TimeStampValidationException;
import kz.synevik.ncamodule.core.log.LoggingPoint;

public class TimeStampUtil {

    /**
     * Static, so toggling it changes constructor checks and validations for the whole JVM; while
     * false, a null nonce is accepted and the validate methods pass no nonce.
     */
    private static boolean checkNonce = false;


    private final byte[] data;
    private final BigInteger nonce;
    /**
     * Null until setTimeStampServerAddress is called; shared by all instances.
     */
    private static String address;

    /**
     * The nonce is required only if nonce checking is on at construction time; otherwise a null
     * nonce is passed as-is to the request generator.
     */
    public TimeStampUtil(byte[] data, BigInteger nonce) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        if (checkNonce && nonce == null) {
            throw new IllegalArgumentException("nonce");
        }

        this.data = data;
        this.nonce = nonce;
    }

    // Отключить проверку nonce
    public static void disableCheckNonce() {
        checkNonce = false;
    }

    // Включить проверку nonce
    public static void enableCheckNonce() {
        checkNonce = true;
    }

    public static void setTimeStampServerAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Address could not be NULL!");
        }
        TimeStampUtil.address = address;
    }

    /**
     * Получить дату подписи из объекта AttributeTable.
     * Поле getAttributes в unsignedAttributes
     *
     * @param unsignedAttributes - AttributeTable с подписью TSP
     * @return - Дата подписи
     */
    public static Date getSignDateFromAttributeTable(AttributeTable unsignedAttributes) {
        try {
            // The time-stamp response is kept as an unsigned attribute; only the first value of
            // that attribute is used below.
            Attribute tspResponseAttribute = unsignedAttributes.get(SignedAttributeIdentifiers.TSP_RESPONSE);

            // This exception is caught by the catch below and rewrapped, so callers always get the
            // same message with this as its cause.
            if (tspResponseAttribute == null) {
                throw new RuntimeException("Could not find tsp attribute!");
            }

            // The attribute value is re-encoded to DER and parsed as a complete TimeStampResponse,
            // not as a bare token.
            byte[] rawTSPResponse = tspResponseAttribute.getAttrValues().getObjectAt(0)
                    .getDERObject().getEncoded();
            TimeStampResponse tspResponse = new TimeStampResponse(rawTSPResponse);

            return tspResponse.getTimeStampToken().getTimeStampInfo().getGenTime();
        } catch (Exception error) {
            // Не установлена дата подписи
            throw new RuntimeException("TSP response no have time!", error);
        }
    }

    /**
     * Получить дату подписи объекта TimeStampResponse
     *
     * @param tspResponse - TimeStampResponse объект
     * @return - Дата подписи
     */
    public static Date getDateFromTimeStamp(TimeStampResponse tspResponse) {
        return tspResponse.getTimeStampToken().getTimeStampInfo().getGenTime();
    }

    /**
     * Проверка TimeStamp ответа по запросу, как при подписании: метка ставится на значение подписи,
     * nonce (если включена его проверка) - серийный номер сертификата
     *
     * @param tspResponse TimeStamp ответ
     * @param signature   Значение подписи
     * @param certificate Сертификат подписанта
     * @throws TimeStampValidationException - Ошибка проверки TimeStamp ответа
     */

    public static void validateTimeStamp(TimeStampResponse tspResponse, byte[] signature, X509Certificate certificate)
            throws TimeStampValidationException {
        try {
            // The nonce is the certificate's serial number only when checking is on, which also
            // satisfies the constructor's nonce check; the request is built with the
            // certificate-aware overload so its digest algorithm matches the one used when
            // signing.
            TimeStampUtil tsu = new TimeStampUtil(signature, checkNonce ? certificate.getSerialNumber() : null);
            tspResponse.validate(tsu.buildRequest(certificate));
        } catch (Exception error) {
            throw new TimeStampValidationException(error);
        }
    }

    /**
     * The hash is passed unchanged under the SHA1 algorithm identifier, so it is expected to be a
     * SHA-1 digest of the stamped data.
     */
    public static void validateTimeStampWithHash(TimeStampResponse tspResponse, byte[] hash, BigInteger nonce)
            throws TimeStampValidationException {
        try {
            TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();
            TimeStampRequest request = tsRequestGenerator.generate(
                    TSPAlgorithms.SHA1,
                    hash,
                    checkNonce ? nonce : null
            );
            tspResponse.validate(request);
        } catch (Exception error) {
            throw new TimeStampValidationException(error);
        }
    }

    /**
     * Uses the GOST3411 digest when the certificate's signature algorithm name equals one of the
     * three listed values and SHA1 otherwise; the JCA provider must supply the chosen digest or
     * getInstance throws NoSuchAlgorithmException.
     */
    public TimeStampRequest buildRequest(X509Certificate certificate)
            throws NoSuchAlgorithmException {

        String digestAlgorithm = "SHA1";
        String digestAlgorithmOID = TSPAlgorithms.SHA1;
        if (certificate.getSigAlgName().equals("ECGOST34310") ||
                certificate.getSigAlgName().equals("1.2.398.3.10.1.1.1.2") ||
                certificate.getSigAlgName().equals("1.3.6.1.4.1.6801.1.2.2")) {
            digestAlgorithm = "GOST3411";
            digestAlgorithmOID = TSPAlgorithms.GOST34311;
        }
        TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        digest.reset();
        byte[] digestData = digest.digest(this.data);
        // Asks the server to include its certificate in the token and fixes the request policy.
        tsRequestGenerator.setCertReq(true);
        tsRequestGenerator.setReqPolicy(KNCAObjectIdentifiers.tsa_gost2015_policy.getId());
        return tsRequestGenerator.generate(digestAlgorithmOID, digestData, this.nonce);
    }

    /**
     * Обычный запрос TSP, где хеш алгоритм SHA1
     *
     * @return Запрос TSP
     * @throws NoSuchAlgorithmException Ошибка хеш алгоритма
     */
    public TimeStampRequest buildRequest() throws NoSuchAlgorithmException {
        // Unlike the certificate overload, this request always uses SHA1 and sets neither the
        // certificate flag nor a policy.
        TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] digestData = digest.digest(data);
        return tsRequestGenerator.generate(TSPAlgorithms.SHA1, digestData, this.nonce);
    }

    /**
     * Отправить запрос на TSP сервер
     *
     * @return TimeStampResponse объект
     * @throws IOException              Ошибка отправки данных
     * @throws TSPException             Ошибка шаблона TSP
     * @throws NoSuchAlgorithmException Ошибка алгоритма хеширования
     */
    public TimeStampResponse sendRequest() throws IOException, TSPException, NoSuchAlgorithmException, UnknownTspAddressException {
        // Sends the plain SHA1 request from the no-argument buildRequest.
        return this.sendRequest(this.buildRequest());
    }

    public TimeStampResponse sendRequest(TimeStampRequest request) throws IOException, TSPException, UnknownTspAddressException {
        byte[] encodedRequest = request.getEncoded();
        // Encodings over 255 bytes go by POST, others by GET; for example a 200-byte request
        // becomes a 268-character Base64 path segment on a GET URL.
        return sendRequest(encodedRequest, encodedRequest.length > 255);
    }

    private TimeStampResponse sendRequest(byte[] encoded, boolean isPost) throws IOException, TSPException, UnknownTspAddressException {
        try {
            // Для GET запроса к адресу TSP сервера через "/" добавляется запрос в base64
            String path = Base64.encodeStr(encoded);
            String addressWithPath;
            if (isPost) {
                addressWithPath = address;
            } else {
                // Adds a separator only when missing, so "host/tsp" and "host/tsp/" both give
                // "host/tsp/<base64>".
                String startAddress = address.endsWith("/") ? address : address + "/";
                addressWithPath = startAddress + path;

            }
            // For GET the logged URL includes the whole Base64-encoded request.
            LoggingPoint.log("TSP " + (isPost ? "POST" : "GET") + " request to " + addressWithPath);
            URL url = new URL(addressWithPath);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            if (isPost) {
                con.setRequestMethod("POST");
                // The content type marks the body as a DER time-stamp query, and the cache headers
                // ask intermediaries not to serve a stored response.
                con.setRequestProperty("Content-Type", "application/timestamp-query");
                con.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                con.setRequestProperty("Pragma", "no-cache");
                con.setRequestProperty("Expires", "0");
                con.setUseCaches(false);
                // Must be set before getOutputStream, which otherwise throws a ProtocolException.
                con.setDoOutput(true);

                OutputStream os = con.getOutputStream();
                os.write(encoded);
                os.close();
            } else {
                con.setRequestMethod("GET");
                con.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                con.setRequestProperty("Pragma", "no-cache");
                con.setRequestProperty("Expires", "0");
                con.setUseCaches(false);
            }

            TimeStampResponse resp;

            // getInputStream throws an IOException for HTTP error statuses, which reaches the
            // caller unchanged; a body that is not a valid response fails in the TimeStampResponse
            // constructor.
            try (InputStream inputStream = con.getInputStream()) {
                byte[] response = Streams.readAll(inputStream);
                resp = new TimeStampResponse(response);
            }
            con.disconnect();

            return resp;
        } catch (UnknownHostException e) {
            // Only an unresolvable host is mapped to this exception, carrying the configured
            // address; other I/O failures propagate as they are.
            throw new UnknownTspAddressException(address);
        }

    }

}
