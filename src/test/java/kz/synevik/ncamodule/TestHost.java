package kz.synevik.ncamodule;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import kz.synevik.stubs.nca.NcaServices;
import kz.synevik.stubs.ncalayer.Launcher;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * One host a test JVM: the NCA stand-in on a free port with its PKI, then the launcher's host with the
 * built bundle, pointed at them as the README says.
 */
final class TestHost {
    static final String MODULE = "kz.synevik.NCAModule";
    static final File PKI;
    static final BundleContext CONTEXT;

    static {
        try {
            PKI = Files.createTempDirectory("nca-pki").toFile();
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            NcaServices.start(PKI, port);
            System.setProperty("ncalayer.ca.dir", PKI.getPath());
            System.setProperty("kalkan.tokens.dir", new File(PKI, "tokens").getPath());
            System.setProperty("kz.synevik.ncamodule.tsp", "http://127.0.0.1:" + port + "/tsp");
            Framework framework = Launcher.start(System.getProperty("ncamodule.bundle"));
            CONTEXT = framework.getBundleContext();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestHost() {
    }

    /**
     * A request to the module as a web page sends it: the method and then name, value pairs.
     */
    static JSONObject process(String method, Object... fields) {
        JSONObject request = new JSONObject().put("module", MODULE).put("method", method);
        for (int i = 0; i < fields.length; i += 2) {
            request.put((String) fields[i], fields[i + 1]);
        }
        try {
            return new JSONObject(Launcher.process(CONTEXT, request.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String key(String name) {
        return new File(PKI, name).getPath();
    }

    /**
     * The host's live saved-keys list, as the getKeyInfo service answers it.
     */
    @SuppressWarnings("unchecked")
    static List<Object> savedKeys() throws Exception {
        Function<Object, Object> service = (Function<Object, Object>) CONTEXT.getService(CONTEXT
                .getServiceReferences(Function.class, "(module=kz.gov.pki.ncalayerservices.getKeyInfo)").iterator()
                .next());
        return (List<Object>) service.apply(null);
    }
}
