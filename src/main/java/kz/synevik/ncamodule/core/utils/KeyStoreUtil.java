/*
 * Loads a keystore through a named JCA provider, either from a token string or from a file path,
 * and turns load failures into ProviderUtilException with wrong-password or blocked-password
 * codes. getKeyStore creates the keystore by storage name and delegates the reading to
 * loadKeyStore. getKeyStoreEntries builds on getKeyStore to map each alias to an entry carrying
 * its key algorithm and certificate. A static CA list is shared by all callers: setCaCerts
 * replaces it, and getCaCerts falls back to the library defaults while it is null.
 */
package kz.synevik.ncamodule.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.PCSCCode;
import kz.gov.pki.kalkan.util.io.Streams;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStoreUtil {

    /**
     * Shared static state with no synchronisation; null means the library's default CA list is
     * used.
     */
    private static List<X509Certificate> caCertificates;

    /**
     * Возвращает загруженное хранилище ключей.
     * <li>Если {@param storage} является токеном, параметр {@param container}
     * содержит строку для загрузки хранилища.
     * <br> Иначе параметр {@param container} содержит путь к файлу хранилища.
     *
     * @param container       строка для извлечения хранилища
     * @param storage         раоположения хранилища
     * @param password        пароль хранилища
     * @param cryptoProvider  провайдер
     * @return
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws ProviderUtilException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider cryptoProvider)
            throws KeyStoreException, NoSuchProviderException, ProviderUtilException,
            IOException, NoSuchAlgorithmException, CertificateException
    {
        // The storage name doubles as the keystore type, and the provider is looked up by name, so
        // an unregistered type or provider fails here, before any loading.
        KeyStore keyStore = KeyStore.getInstance(storage.getName(), cryptoProvider.getName());
        try {
            loadKeyStore(storage, container, keyStore, password);

            return keyStore;
        }
        catch (IOException e) {

            String msg = "WRONG_PASSWORD";
            // A plain IOException that mentions "password" has no retry count, so -1 fills the
            // slot that the token path fills with RetryCount.
            if (e.getMessage().contains("password")) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, e);
            }
            // Token PIN errors arrive wrapped as the cause of the IOException, with their details
            // held as named values.
            if (e.getCause() instanceof KalkanException){
                KalkanException ke = (KalkanException)e.getCause();
                if (ke.getErrorCode().equals(PCSCCode.WRONG_PIN) ||
                    ke.getErrorCode().equals(PCSCCode.INVALID_PIN_VALUE))
                {
                    // If the token reports an SW value, it is appended, giving for example
                    // "WRONG_PASSWORD Код: " followed by that value.
                    Object sw = ke.get("SW");
                    if (sw != null) {
                        msg += " Код: " + sw;
                    }
                    Object o = ke.get("RetryCount");
                    if (o != null) {
                        // The cast assumes RetryCount is stored as an Integer; the count lets the
                        // caller show how many attempts remain.
                        Integer retryCount = (Integer)ke.get("RetryCount");
                        throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, retryCount.intValue(), msg, ke);
                    }
                    throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, ke);
                }
                else if (ke.getErrorCode().equals(PCSCCode.BLOCKED_PIN)) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD,
                            "Пароль заблокирован.", ke);
                }
            }
            // Every other load failure, including token errors with other codes, is rethrown
            // unchanged.
            throw e;
        }
    }

    @Deprecated
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, char[] password, Provider cryptoProvider)
            throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
                CertificateException, ProviderUtilException, UnrecoverableKeyException {
        KeyStore keyStore = getKeyStore(storage, container, password, cryptoProvider);

        Map<String, KeyStoreEntry> result = new HashMap<String, KeyStoreEntry>();

        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);

            // With no certificate under the alias, the algorithm comes from the private key,
            // recovered with the same password that opened the store.
            if (cert != null) {
                result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
            }
            else {
                result.put(alias, new KeyStoreEntry(alias, keyStore.getKey(alias, password).getAlgorithm(), (X509Certificate) null));
            }
        }
        return result;
    }

    /**
     * Устанавливает новые корневые сертификаты (CA)
     * для верификации цепочки сертификата.
     *
     * @param certificates
     */
    public static void setCaCerts(List<X509Certificate> certificates) {
        caCertificates = certificates;
    }

    /**
     * Возвращает корневые сертификаты (CA).
     * Если значение не установлено методом <b>setCaCerts</b>,
     * то воввзращается стандартный список корневых сертификатов.
     *
     * @return
     */
    public static List<X509Certificate> getCaCerts() {
        // Passing null to setCaCerts restores this default behaviour.
        return caCertificates != null ? caCertificates
                : kz.gov.pki.provider.utils.KeyStoreUtil.getDefaultCACerts();
    }

    private static void loadKeyStore(
            Storage storage,
            String container,
            KeyStore keyStore,
            char[] password
    ) throws NoSuchAlgorithmException, IOException, CertificateException {
        InputStream inputStream;

        // For a token, the container string itself becomes the stream content rather than a path.
        if(storage.isToken()) {
            inputStream = Streams.fromString(container);
        }
        else {
            // A file storage with no path yields an empty, initialised keystore, and the password
            // is not used.
            if (container == null){
                keyStore.load(null);
                return;
            }else{
                inputStream = new FileInputStream(container);
            }
        }

        // The finally block closes the stream even when load fails, and that failure then reaches
        // the handler in getKeyStore.
        try{
            keyStore.load(inputStream, password);
        }
        finally {
            inputStream.close();
        }
    }
}
