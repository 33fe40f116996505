/*
 * Parses an XML string into a DOM document, takes its XML digital signatures and checks each one
 * against the public key in that signature's own KeyInfo. The first failure throws and stops the
 * loop; if no signatures are returned, verify returns normally.
 */
package kz.synevik.ncamodule.core.verificators.xml;

import java.security.PublicKey;

import kz.synevik.ncamodule.core.exceptions.KeyLoadException;
import kz.synevik.ncamodule.core.exceptions.SignatureDamagedException;
import kz.synevik.ncamodule.core.exceptions.verification.MessageDigestVerificationException;
import kz.synevik.ncamodule.core.utils.xmls.XmlsdsigUtil;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;

public class DefaultSignVerification {

    public void verify(String xml) throws SignatureDamagedException, MessageDigestVerificationException, KeyLoadException {
        var document = XmlsdsigUtil.createDomDocumentFromString(xml);
        var signatures = XmlsdsigUtil.getXmlDSignatures(document);
        for (var xmlSignature : signatures) {
            verifySignature(xmlSignature);
        }

    }

    private void verifySignature(XMLSignature signature) throws MessageDigestVerificationException, KeyLoadException {
        try {
            var keyInfo = signature.getKeyInfo();
            var publicKey = getPublicKeyFromKeyInfo(keyInfo);
            // A false result means the signature value does not match the key; it becomes an
            // exception with no cause, so callers see either success or a throw.
            var failVerify = !signature.checkSignatureValue(publicKey);
            if (failVerify) {
                throw new MessageDigestVerificationException((Exception) null);
            }
        } catch (XMLSignatureException e) {
            throw new MessageDigestVerificationException(e);
        }
    }

    private PublicKey getPublicKeyFromKeyInfo(KeyInfo keyInfo) throws KeyLoadException {
        try {
            var certificate = keyInfo.getX509Certificate();
            // Prefers the key of an embedded X.509 certificate and falls back to a bare public key
            // element. Any exception here, including from a null keyInfo, becomes
            // KeyLoadException.
            return certificate != null ? certificate.getPublicKey() : keyInfo.getPublicKey();
        } catch (Exception e) {
            throw new KeyLoadException("Could not load public key from xml", e);
        }
    }
}
