/*
 * Single-instance bundle log that forwards errors to the host's OSGi LogService. The static
 * context must be set before discoverLogService looks the service up.
 */
package kz.synevik.ncamodule.knca;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log, through the host's LogService; nothing is logged until one is discovered.
 */
public enum BundleLog {
    LOG;

    public static BundleContext context;

    private LogService logService;

    public void discoverLogService() {
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        // A missing reference leaves logService null instead of failing.
        logService = reference == null ? null : context.getService(reference);
    }

    public void error(String message, Throwable exception) {
        // While no LogService has been found, error does nothing, so calls made before discovery
        // are dropped.
        if (logService != null) {
            logService.log(LogService.LOG_ERROR, message, exception);
        }
    }
}
