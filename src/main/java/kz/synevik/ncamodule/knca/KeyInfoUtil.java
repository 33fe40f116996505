/*
 * Reads a key container file with its password and builds a KeyInfo from it: the certificate, its
 * key id and key algorithm, the alias inside the container, and the path it was loaded from.
 */
package kz.synevik.ncamodule.knca;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.synevik.ncamodule.core.exceptions.KeyLoadException;
import kz.synevik.ncamodule.core.exceptions.WrongPasswordException;
import kz.synevik.ncamodule.core.keys.FileKeyLoader;
import kz.synevik.ncamodule.knca.types.KeyInfo;

public class KeyInfoUtil {
    public static KeyInfo getKeyInfo(final String filePath, final String password) throws IOException, ProviderUtilException, NoSuchProviderException, KeyLoadException, WrongPasswordException, CertificateException {
        // The whole file is read into memory first, so a missing or unreadable path fails here
        // with IOException before the password is tried.
        byte[] file = Files.readAllBytes(Paths.get(filePath));
        FileKeyLoader fileKeyLoader = new FileKeyLoader(file, password);
        X509Certificate certificate = fileKeyLoader.getCertificate();
        String keyId = X509Util.getKeyId(certificate);
        String algorithm = certificate.getPublicKey().getAlgorithm();
        String alias = fileKeyLoader.getAlias();
        KeyInfo keyInfo = new KeyInfo(new KeyStoreEntry(keyId, algorithm, certificate));
        keyInfo.setAlias(alias);
        // The path is stored exactly as passed in, not normalized, so anything later keyed on the
        // path sees the caller's string.
        keyInfo.setPath(filePath);
        return keyInfo;
    }
}
