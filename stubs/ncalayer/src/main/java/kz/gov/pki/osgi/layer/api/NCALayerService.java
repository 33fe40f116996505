/*
 * Stand-in for NCALayer's host service: the crypto provider it has installed.
 */
package kz.gov.pki.osgi.layer.api;

import java.security.Provider;

public interface NCALayerService {
    Provider getProvider();
}
