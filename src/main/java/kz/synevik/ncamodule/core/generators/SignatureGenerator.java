/*
 * Contract for turning a key loader and data into a signature string, optionally with the data
 * flagged as already digested.
 */
package kz.synevik.ncamodule.core.generators;

import kz.synevik.ncamodule.core.keys.KeyLoader;

public interface SignatureGenerator {
    public String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception;

    public String sign(KeyLoader keyLoader, byte[] dataForSign, boolean isDigested) throws Exception;
}
