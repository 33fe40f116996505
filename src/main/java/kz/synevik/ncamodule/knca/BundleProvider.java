/*
 * Single-instance holder of the security Provider taken from the host's NCALayerService. The
 * static context must be set before discoverProviderService runs.
 */
package kz.synevik.ncamodule.knca;

import java.security.Provider;

import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The crypto provider the host hands modules through its NCALayerService.
 */
public enum BundleProvider {
    KALKAN;

    public static BundleContext context;

    private Provider provider;

    public void discoverProviderService() {
        ServiceReference<NCALayerService> reference = context.getServiceReference(NCALayerService.class);
        provider = reference == null ? null : context.getService(reference).getProvider();
    }

    /**
     * Answers null until a discovery finds the service, and again after a discovery that finds
     * none.
     */
    public Provider getProvider() {
        return provider;
    }
}
