/*
 * Stand-in for KalkanCrypt's token dispatcher (tokens are devices): a reader holds a token of a
 * storage type when its file in kalkan.tokens.dir is named "<storage name>-<anything>.p12".
 */
package kz.gov.pki.kalkan.pcsc;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.PCSCCode;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public enum TokenDispatcher {
    INSTANCE;

    public AKToken instantiateToken(String type, String readerName, String library) throws KalkanException {
        if (!readerName.startsWith(type + "-") || !TokenTerminalFactory.tokenFile(readerName).isFile()) {
            throw new KalkanException(PCSCCode.TOKEN_NOT_PRESENT, "No " + type + " token in " + readerName);
        }
        return new AKToken();
    }

    public void removeToken(AKToken token) {
        // A file-backed token holds no session to close.
    }
}
