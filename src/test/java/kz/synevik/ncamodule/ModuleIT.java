/*
 * Integration tests of requests that show no dialog. They cover the module version, answering
 * while the host offers no LogService to the module, and key info read from PKCS12 files by path
 * and password, including its error messages.
 */
package kz.synevik.ncamodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.service.log.LogService;

class ModuleIT {

    @Test
    void answersTheBundleVersion() {
        JSONObject answer = TestHost.process("getModuleVersion");
        assertEquals("200", answer.getString("code"));
        // Compared with the ncamodule.version system property of the test run.
        assertEquals(System.getProperty("ncamodule.version"), answer.getString("responseObject"));
    }

    @Test
    void answersWhileTheHostHasNoLogServiceYet() throws Exception {
        // The installed module is found by its location, the URI of the file named by the
        // ncamodule.bundle property.
        Bundle module = TestHost.CONTEXT.getBundle(new File(System.getProperty("ncamodule.bundle")).toURI().toString());
        // This hook removes LogService references only from lookups made by the module's bundle,
        // so the module sees no log while other bundles still do.
        ServiceRegistration<FindHook> hideTheLog = TestHost.CONTEXT.registerService(FindHook.class,
                (context, name, filter, allServices, references) -> references.removeIf(reference ->
                        context.getBundle() == module && Arrays.asList((String[]) reference.getProperty(
                                Constants.OBJECTCLASS)).contains(LogService.class.getName())),
                null);
        // Restarted so that every lookup the module makes on start runs with the hook in place.
        module.stop();
        module.start();
        try {
            assertEquals("200", TestHost.process("getModuleVersion").getString("code"));
        } finally {
            hideTheLog.unregister();
            module.stop();
            module.start();
        }
    }

    @Test
    void readsKeyInfoOfAPkcs12File() throws Exception {
        // The expected certificate is read separately with Bouncy Castle, so the answer is checked
        // against the key file itself.
        X509Certificate certificate = SignIT.certificate("sign.p12");

        JSONObject answer = TestHost.process("getKeyInfoByFilePathAndPassword", "filePath", TestHost.key("sign.p12"),
                "password", "123456");

        assertEquals("200", answer.getString("code"));
        JSONObject keyInfo = answer.getJSONObject("responseObject");
        assertEquals(certificate.getSubjectX500Principal().toString(), keyInfo.getString("subjectdn"));
        assertEquals(certificate.getIssuerX500Principal().toString(), keyInfo.getString("issuerdn"));
        assertEquals(certificate.getSerialNumber().toString(16), keyInfo.getString("serial"));
        // Only the pattern of the dates is checked, because their values depend on the default
        // time zone.
        assertTrue(keyInfo.getString("datefrom").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(keyInfo.getString("dateto").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("SIGN", keyInfo.getString("usage"));
        // Matches the alias SignIT.certificate reads the certificate from.
        assertEquals("user", keyInfo.getString("alias"));
        assertEquals("RSA", keyInfo.getString("algorithm"));
        assertEquals(TestHost.key("sign.p12"), keyInfo.getString("path"));
    }

    @Test
    void tellsAnAuthenticationKeyByItsUsage() {
        JSONObject keyInfo = TestHost.process("getKeyInfoByFilePathAndPassword", "filePath", TestHost.key("auth.p12"),
                "password", "123456").getJSONObject("responseObject");
        assertEquals("AUTH", keyInfo.getString("usage"));
    }

    @Test
    void answersWrongPasswordAndMissingFile() {
        // A wrong password and a missing file both answer code 500 and differ only in their
        // message.
        JSONObject wrongPassword = TestHost.process("getKeyInfoByFilePathAndPassword", "filePath",
                TestHost.key("sign.p12"), "password", "654321");
        assertEquals("500", wrongPassword.getString("code"));
        assertEquals("WRONG_PASSWORD", wrongPassword.getString("message"));

        JSONObject missing = TestHost.process("getKeyInfoByFilePathAndPassword", "filePath", TestHost.key("none.p12"),
                "password", "123456");
        assertEquals("500", missing.getString("code"));
        assertEquals("FILE_NOT_FOUND", missing.getString("message"));
    }
}
