/*
 * Stand-in for KalkanCrypt's TSPAlgorithms: Bouncy Castle's list plus the GOST 34.311 hash OID.
 */
package kz.gov.pki.kalkan.tsp;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;

public interface TSPAlgorithms extends org.bouncycastle.tsp.TSPAlgorithms {
    String GOST34311 = KNCAObjectIdentifiers.gost34311_95.getId();
}
