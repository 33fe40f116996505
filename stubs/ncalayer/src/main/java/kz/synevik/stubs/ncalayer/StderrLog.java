/*
 * Stand-in for NCALayer's log: a LogService that prints to stderr.
 */
package kz.synevik.stubs.ncalayer;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

class StderrLog implements LogService {
    private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

    @Override
    public void log(int level, String message) {
        log(null, level, message, null);
    }

    @Override
    public void log(int level, String message, Throwable exception) {
        log(null, level, message, exception);
    }

    @Override
    public void log(ServiceReference reference, int level, String message) {
        log(reference, level, message, null);
    }

    @Override
    public void log(ServiceReference reference, int level, String message, Throwable exception) {
        // Ignores the reference and records nothing; OSGi log services keep each entry for log
        // readers.
        System.err.println("[" + (level > 0 && level < LEVELS.length ? LEVELS[level] : level) + "] " + message);
        if (exception != null) {
            exception.printStackTrace();
        }
    }
}
