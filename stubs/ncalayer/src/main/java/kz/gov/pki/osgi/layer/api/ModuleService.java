/*
 * Stand-in for NCALayer's module API: the service a module registers to answer web pages' requests.
 */
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {
    String process(String json, String headers);
}
