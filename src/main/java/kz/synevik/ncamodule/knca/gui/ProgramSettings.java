/*
 * Loads dictionary.properties once from this class's package into a lazily created single
 * instance, then answers UI texts by key.
 */
package kz.synevik.ncamodule.knca.gui;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * UI texts by key, from the bundled dictionary.properties.
 */
public class ProgramSettings {
    private static ProgramSettings instance;

    private final Properties dictionary = new Properties();

    private ProgramSettings() {
        try (Reader reader = new InputStreamReader(
                ProgramSettings.class.getResourceAsStream("dictionary.properties"), StandardCharsets.UTF_8)) {
            dictionary.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls still load the file only once.
     */
    public static synchronized ProgramSettings getInstance() {
        if (instance == null) {
            instance = new ProgramSettings();
        }
        return instance;
    }

    public String getDictionary(String key) {
        // Answers null for a key not in the file.
        return dictionary.getProperty(key);
    }
}
