/*
 * Opens a PKCS#12 key container held in memory with the given password, using the provider named
 * by ProviderManager, and picks one entry from it. All the work happens in the constructor, so the
 * private key, certificate and alias are fixed once it returns. The getters only hand these values
 * back, and a failed load throws rather than leaving a half-built object.
 */
package kz.synevik.ncamodule.core.keys;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.KeyLoadException;
import kz.synevik.ncamodule.core.exceptions.WrongPasswordException;

public class FileKeyLoader implements KeyLoader {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final String alias;

    public FileKeyLoader(byte[] key, String password)
        throws KeyLoadException, NoSuchProviderException, WrongPasswordException {
        try {
            // Throws NoSuchProviderException when the named provider is not registered. The first
            // catch rethrows that exception unchanged instead of wrapping it.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", ProviderManager.getProviderName());

            ByteArrayInputStream keyStream = new ByteArrayInputStream(key);
            keyStore.load(keyStream, password.toCharArray());

            Enumeration<String> aliases = keyStore.aliases();

            // Prefer the "Users private key" alias, otherwise the last alias found is used
            String alias = null;
            while (aliases.hasMoreElements()) {
                String value = aliases.nextElement();

                alias = value;

                if (value.equals("Users private key")) {
                    break;
                }
            }

            // The same password opens both the container and its key entry.
            this.privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
            this.certificate = (X509Certificate)keyStore.getCertificate(alias);
            this.alias = alias;
        } catch (NoSuchProviderException providerException) {
            throw providerException;
        } catch (Exception exception) {
            // String.valueOf turns a null message into the text "null", so this check cannot
            // throw. Any other failure, including a null password reaching toCharArray, ends as
            // KeyLoadException.
            if (String.valueOf(exception.getMessage()).contains("wrong password or corrupted file")) {
                throw new WrongPasswordException(exception);
            }
            throw new KeyLoadException("Could not load key!", exception);
        }
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getAlias() {
        return alias;
    }
}
