/*
 * Stand-in for NCALayer as host: starts Apache Felix exporting the KalkanCrypt and NCALayer API
 * packages from the class path, installs KalkanProvider, registers the host's services (the
 * provider, a log to stderr, the saved-keys list), installs and starts the module bundle named on
 * the command line, then answers one JSON request a line from standard input.
 */
package kz.synevik.stubs.ncalayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

public final class Launcher {
    private static final String KALKAN = "kz.gov.pki.kalkan";
    private static final String EXPORTS = String.join(",", KALKAN, KALKAN + ".asn1", KALKAN + ".asn1.cms",
            KALKAN + ".asn1.knca", KALKAN + ".asn1.ocsp", KALKAN + ".asn1.pkcs", KALKAN + ".asn1.x509",
            KALKAN + ".exception", KALKAN + ".jce", KALKAN + ".jce.provider", KALKAN + ".jce.provider.cms",
            KALKAN + ".ocsp", KALKAN + ".pcsc", KALKAN + ".pcsc.tokens", KALKAN + ".tsp", KALKAN + ".util",
            KALKAN + ".util.encoders", KALKAN + ".util.io", "kz.gov.pki.osgi.layer.api",
            "kz.gov.pki.provider.exception", "kz.gov.pki.provider.utils", "kz.gov.pki.provider.utils.model",
            "kz.gov.pki.reference", "org.osgi.service.log;version=1.3");

    public static void main(String[] args) throws Exception {
        Framework framework = start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                String answer;
                try {
                    answer = process(framework.getBundleContext(), line);
                } catch (Exception e) {
                    answer = error(e.getMessage());
                }
                System.out.println(answer);
            }
        }
        framework.stop();
        framework.waitForStop(10000);
    }

    public static Framework start(String bundlePath) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("ncalayer-felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();

        Provider provider = new KalkanProvider();
        Security.addProvider(provider);
        BundleContext context = framework.getBundleContext();
        context.registerService(NCALayerService.class, () -> provider, null);
        context.registerService(LogService.class, new StderrLog(), null);
        List<Object> savedKeys = new ArrayList<>();
        context.registerService(Function.class, (Function<Object, Object>) x -> savedKeys,
                module("kz.gov.pki.ncalayerservices.getKeyInfo"));
        context.registerService(Function.class, (Function<Object, Object>) savedKeys::add,
                module("kz.gov.pki.ncalayerservices.setKeyInfo"));

        context.installBundle(new File(bundlePath).toURI().toString()).start();
        return framework;
    }

    public static String process(BundleContext context, String request) throws Exception {
        String module = new JSONObject(request).getString("module");
        Collection<ServiceReference<ModuleService>> references =
                context.getServiceReferences(ModuleService.class, "(module=" + module + ")");
        if (references.isEmpty()) {
            return error("MODULE_NOT_FOUND");
        }
        return context.getService(references.iterator().next()).process(request, "");
    }

    private static String error(String message) {
        return new JSONObject().put("code", "500").put("message", message).toString();
    }

    private static Hashtable<String, String> module(String name) {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("module", name);
        return properties;
    }
}
