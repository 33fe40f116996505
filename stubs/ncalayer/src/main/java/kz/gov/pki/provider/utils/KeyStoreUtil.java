/*
 * Stand-in for NCALayer's trusted CA list: the *.cer files in the folder named by the system
 * property ncalayer.ca.dir.
 */
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class KeyStoreUtil {
    public static List<X509Certificate> getDefaultCACerts() {
        List<X509Certificate> certificates = new ArrayList<>();
        File[] files = new File(System.getProperty("ncalayer.ca.dir", ".")).listFiles((dir, name) -> name.endsWith(".cer"));
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                certificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            } catch (Exception e) {
                throw new IllegalStateException("Could not read CA certificate " + file, e);
            }
        }
        return certificates;
    }
}
