/*
 * Stand-in for KalkanCrypt's SignerId, written in place of Bouncy Castle's (left out of the shaded
 * jar) because Bouncy Castle returns this class itself: a certificate selector whose equality
 * follows its selector state, so that one built with setIssuer and setSerialNumber finds its signer.
 */
package org.bouncycastle.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.Selector;

public class SignerId extends X509CertSelector implements Selector {

    public SignerId() {
    }

    public SignerId(byte[] subjectKeyId) {
        setSubjectKeyIdentifier(new DEROctetString(subjectKeyId).getDEREncoded());
    }

    public SignerId(X500Name issuer, BigInteger serialNumber) {
        try {
            setIssuer(issuer.getDEREncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid issuer: " + e.getMessage());
        }
        setSerialNumber(serialNumber);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getSubjectKeyIdentifier()) ^ Objects.hashCode(getSerialNumber())
                ^ Objects.hashCode(getIssuer());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SignerId)) {
            return false;
        }
        SignerId id = (SignerId) other;
        return Arrays.equals(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
                && Objects.equals(getSerialNumber(), id.getSerialNumber()) && Objects.equals(getIssuer(), id.getIssuer());
    }

    @Override
    public boolean match(Object object) {
        return object instanceof Certificate && super.match((Certificate) object);
    }
}
