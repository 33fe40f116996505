/*
 * Holds the distinguished names of two certificate issuers as constant strings.
 */
package kz.synevik.ncamodule.core;

public class Issuers
{
    public static final String PKI_TTC = "C=KZ,O=TTC,CN=PKI";
    public static final String PKI_UCGO = "CN=Удостоверяющий центр Государственных органов,O=Республика Казахстан,C=KZ";
}
