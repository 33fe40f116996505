/*
 * Opens a key store on a hardware token through the KALKAN provider's token storage, using a slot
 * and password. It takes the first entry that yields both a private key and a certificate. All
 * work happens in the constructor: password failures surface as WrongPasswordException, provider
 * failures as NoSuchProviderException, and everything else as KeyLoadException.
 */
package kz.synevik.ncamodule.core.keys;

import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import kz.gov.pki.kalkan.Storage;
import kz.synevik.ncamodule.core.exceptions.KeyLoadException;
import kz.synevik.ncamodule.core.exceptions.WrongPasswordException;
import kz.synevik.ncamodule.core.utils.KeyStoreUtil;

public class TokenKeyLoader implements KeyLoader {
    /**
     * These fields are not final because the alias loop assigns and clears them on each attempt.
     */
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public TokenKeyLoader(String slot, String password)
        throws KeyLoadException, NoSuchProviderException, WrongPasswordException {
        try {
            Storage storage = Storage.get("AKKaztokenStore");
            Provider provider = Security.getProvider("KALKAN");

            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, slot, password.toCharArray(), provider);

            Enumeration<String> aliases;
            try {
                aliases = keyStore.aliases();
            } catch (Exception exception) {
                // A key store that cannot list its aliases is treated as one the password did not
                // unlock.
                throw new WrongPasswordException(exception);
            }

            // No exception is thrown when no alias yields a complete pair, and the getters can
            // then return null.
            while (aliases.hasMoreElements()) {
                String aliasApplicant = aliases.nextElement();
                // Exceptions for one alias are swallowed, so the loop moves on to the next alias.
                try {
                    this.privateKey = (PrivateKey)keyStore.getKey(aliasApplicant, password.toCharArray());
                    this.certificate = (X509Certificate)keyStore.getCertificate(aliasApplicant);

                    if (this.privateKey != null && this.certificate != null) {
                        break;
                    }

                    this.privateKey = null;
                    this.certificate = null;
                } catch (Exception ignore) { }
            }
        } catch (NoSuchProviderException | WrongPasswordException wrongPasswordOrProviderException) {
            throw wrongPasswordOrProviderException;
        } catch (Exception exception) {
            // This is an exact match against the provider's Russian wrong-password message. The
            // constant sits on the left, so a null message simply fails the comparison.
            if ("Неверный пароль".equals(exception.getMessage())) {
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
}
