/*
 * Stand-in for KalkanCrypt's key storages: the PKCS12 file and the token types, each named as its
 * key store type.
 */
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12("PKCS12", false),
    KAZTOKEN("AKKaztokenStore", true),
    KZIDCARD("AKKZIDCardStore", true),
    ETOKEN_72K("AKEToken72KStore", true),
    JACARTA("AKJaCartaStore", true),
    AKEY("AKAKEYStore", true);

    private final String name;
    private final boolean token;

    Storage(String name, boolean token) {
        this.name = name;
        this.token = token;
    }

    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.name.equals(name)) {
                return storage;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public boolean isToken() {
        return token;
    }
}
