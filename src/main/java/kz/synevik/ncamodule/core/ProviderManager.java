/*
 * Keeps one process-wide JCA security provider in a static field, created lazily by init and
 * registered with the platform Security list. Before registering it, init adds two algorithm
 * aliases so that the GOST test parameter set OIDs resolve to the provider's own signature and
 * digest algorithms. setProvider replaces the field without registering anything with Security.
 */
package kz.synevik.ncamodule.core;

import java.security.Provider;
import java.security.Security;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

public class ProviderManager
{
    private static Provider provider;

    public static void init()
    {
        // Only a call made while the field is null builds and registers the provider, so later
        // calls return without doing anything.
        if (provider == null)
        {
            try
            {
                provider = new KalkanProvider();
                provider.put("Alg.Alias.Signature." + KNCAObjectIdentifiers.gost34311_95_TestParamSet + "with" + KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004, "ECGOST34310");
                provider.put("Alg.Alias.MessageDigest." + KNCAObjectIdentifiers.gost34311_95_TestParamSet, "GOST3411");
                Security.addProvider(provider);
            } catch (Exception e)
            {
                throw new RuntimeException("Could not init KALKAN provider!", e);
            }
        }
    }

    public static String getProviderName()
    {
        // Returns this fixed name whatever the provider field currently holds.
        return "KALKAN";
    }

    public static Provider getProvider()
    {
        return provider;
    }

    public static void setProvider(Provider provider)
    {
        ProviderManager.provider = provider;
    }
}
