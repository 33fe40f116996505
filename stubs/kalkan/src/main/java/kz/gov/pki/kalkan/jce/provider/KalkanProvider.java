/*
 * Stand-in for KalkanCrypt's JCE provider: a provider named KALKAN holding every service of the
 * relocated Bouncy Castle provider, the GOST hash OIDs as aliases of GOST3411, the token key store
 * types and, when the system property kalkan.tokens.dir is set, the token reader listing.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.pcsc.TokenKeyStore;
import kz.gov.pki.kalkan.pcsc.TokenTerminalFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "KalkanCrypt stand-in on Bouncy Castle");
        putAll(new BouncyCastleProvider());
        for (String oid : new String[] {KNCAObjectIdentifiers.gost34311_95.getId(),
                KNCAObjectIdentifiers.gost34311_95_TestParamSet.getId(),
                KNCAObjectIdentifiers.gost3411_2015_512.getId(), KNCAObjectIdentifiers.gost34311_GT.getId()}) {
            put("Alg.Alias.MessageDigest." + oid, "GOST3411");
        }
        for (Storage storage : Storage.values()) {
            if (storage.isToken()) {
                put("KeyStore." + storage.getName(), TokenKeyStore.class.getName());
            }
        }
        put("TerminalFactory." + TokenTerminalFactory.TYPE, TokenTerminalFactory.class.getName());
        if (System.getProperty(TokenTerminalFactory.DIR_PROPERTY) != null) {
            System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TokenTerminalFactory.TYPE);
        }
    }
}
