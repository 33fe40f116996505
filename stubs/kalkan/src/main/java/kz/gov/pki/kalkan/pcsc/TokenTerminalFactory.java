/*
 * Stand-in for the smart card readers (tokens are devices): every file in kalkan.tokens.dir is a
 * reader of that name with a card present.
 */
package kz.gov.pki.kalkan.pcsc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class TokenTerminalFactory extends TerminalFactorySpi {
    public static final String TYPE = "KalkanTokens";
    public static final String DIR_PROPERTY = "kalkan.tokens.dir";

    public TokenTerminalFactory(Object parameter) {
    }

    private static File tokensDir() {
        return new File(System.getProperty(DIR_PROPERTY, "."));
    }

    static File tokenFile(String readerName) {
        return new File(tokensDir(), readerName);
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                List<CardTerminal> terminals = new ArrayList<>();
                String[] names = tokensDir().list();
                for (String name : names == null ? new String[0] : names) {
                    terminals.add(new FileTerminal(name));
                }
                return terminals;
            }

            @Override
            public boolean waitForChange(long timeout) {
                // Returns at once, without waiting out the timeout as javax.smartcardio specifies.
                return false;
            }
        };
    }

    private static class FileTerminal extends CardTerminal {
        private final String name;

        FileTerminal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // Always fails, unlike a real terminal, which connects to its card.
            throw new CardException("A file-backed token is read through its key store");
        }

        @Override
        public boolean isCardPresent() {
            return tokenFile(name).isFile();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }
}
