/*
 * Stand-in for KalkanCrypt's token key stores (tokens are devices): loads the PKCS12 file whose
 * name the container stream carries, from kalkan.tokens.dir, with the PIN as its password; a wrong
 * PIN fails as a token does.
 */
package kz.gov.pki.kalkan.pcsc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.PCSCCode;

import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;
import org.bouncycastle.util.io.Streams;

public class TokenKeyStore extends JDKPKCS12KeyStore.BCPKCS12KeyStore {

    @Override
    public void engineLoad(InputStream container, char[] pin) throws IOException {
        String readerName = new String(Streams.readAll(container), StandardCharsets.UTF_8);
        try (InputStream in = new FileInputStream(TokenTerminalFactory.tokenFile(readerName))) {
            super.engineLoad(in, pin);
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("wrong password")) {
                IOException wrongPin = new IOException("Wrong PIN");
                wrongPin.initCause(new KalkanException(PCSCCode.WRONG_PIN, "Wrong PIN"));
                throw wrongPin;
            }
            throw e;
        }
    }
}
