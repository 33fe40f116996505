/*
 * Stand-in for KalkanCrypt's KNCA object identifiers: the OIDs the module names, with the GOST
 * hash OIDs that the stand-in provider maps to GOST3411.
 */
package kz.gov.pki.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {
    DERObjectIdentifier gost34311_95 = new DERObjectIdentifier("1.2.398.3.10.1.3.1");
    DERObjectIdentifier gost34311_95_TestParamSet = new DERObjectIdentifier("1.2.398.3.10.1.3.1.1.0");
    DERObjectIdentifier gost34311_GT = new DERObjectIdentifier("1.2.398.3.10.1.3.2");
    DERObjectIdentifier gost3411_2015_512 = new DERObjectIdentifier("1.2.398.3.10.1.3.3");
    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.2.398.3.10.1.1.1.2");
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier("1.2.398.3.10.1.1.2.3");
    DERObjectIdentifier tsa_gost2015_policy = new DERObjectIdentifier("1.2.398.3.3.2.6");
}
