/*
 * Extended key usage OIDs. toString returns the dotted OID, so values compare directly with the
 * strings from X509Certificate.getExtendedKeyUsage.
 */
package kz.synevik.ncamodule.core.utils;

public enum CertificatePermission {
    // Email protection
    EMAIL_PROTECTION("1.3.6.1.5.5.7.3.4"),
    ENTITY("1.2.398.3.3.4.1.2"),
    TOP_HEAD("1.2.398.3.3.4.1.2.1"),
    ENTITY_WITH_SIGN_PERM("1.2.398.3.3.4.1.2.2"),
    ENTITY_OF_ORGANIZATION("1.2.398.3.3.4.1.2.5");

    private final String value;

    CertificatePermission(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
