/*
 * Stand-in for KalkanCrypt's CMSSignedDataGenerator: Bouncy Castle's generator plus the GOST digest
 * OIDs.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {
    public static final String DIGEST_GOST34311_95 = KNCAObjectIdentifiers.gost34311_95.getId();
    public static final String DIGEST_GOST3411_2015_512 = KNCAObjectIdentifiers.gost3411_2015_512.getId();
    public static final String DIGEST_GOST3411_GT = KNCAObjectIdentifiers.gost34311_GT.getId();
}
