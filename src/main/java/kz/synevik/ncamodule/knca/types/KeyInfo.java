/*
 * Snapshot of one key store entry and its certificate. All values are computed once in the
 * constructor as strings and read through getters, and when the object is wrapped into JSON the
 * getter names become the field names. Only alias and path can change later, set by the code that
 * found the entry; CommonUtils, for example, sets the entry's map key and the token slot.
 */
package kz.synevik.ncamodule.knca.types;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import kz.gov.pki.reference.KeyStoreEntry;
import kz.synevik.ncamodule.core.utils.CertificatePermissionUtil;
import kz.synevik.ncamodule.core.utils.CertificatePolicy;

/**
 * What is shown and answered of a key: strings only, read as a JSON bean.
 */
public class KeyInfo {
    /**
     * Null until a caller sets it after construction.
     */
    private String alias;
    private final String keyId;
    private final String algorithm;
    private final String subjectdn;
    private final String issuerdn;
    private final String serial;
    private final String datefrom;
    private final String dateto;
    private final String usage;
    /**
     * For token keys this holds the slot name. ModuleIT expects the file path for a PKCS12 file.
     */
    private String path;

    /**
     * Expects an entry with a certificate, since the constructor reads it right away.
     * getTokenKeyInfo builds one only for such entries.
     */
    public KeyInfo(KeyStoreEntry entry) {
        X509Certificate certificate = entry.getCertificate();
        // Formats as day.month.year hour:minute:second in the JVM's default time zone, the shape
        // ModuleIT checks.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        this.keyId = entry.getKeyId();
        this.algorithm = entry.getAlgorithm();
        this.subjectdn = certificate.getSubjectX500Principal().toString();
        this.issuerdn = certificate.getIssuerX500Principal().toString();
        // Lowercase hexadecimal with no leading zeros; for example, serial 255 becomes ff.
        this.serial = certificate.getSerialNumber().toString(16);
        this.datefrom = dateFormat.format(certificate.getNotBefore());
        this.dateto = dateFormat.format(certificate.getNotAfter());
        // SIGN when the certificate counts as a signing key, AUTH in every other case, and never a
        // third value.
        this.usage = (CertificatePermissionUtil.isKeyForSign(certificate) ? CertificatePolicy.SIGN
                : CertificatePolicy.AUTH).toString();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSubjectdn() {
        return subjectdn;
    }

    public String getIssuerdn() {
        return issuerdn;
    }

    public String getSerial() {
        return serial;
    }

    public String getDatefrom() {
        return datefrom;
    }

    public String getDateto() {
        return dateto;
    }

    public String getUsage() {
        return usage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
