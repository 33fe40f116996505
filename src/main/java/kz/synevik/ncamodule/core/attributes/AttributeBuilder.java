/*
 * Collects CMS attributes in an internal vector, each one an OID paired with a one-element DER
 * set, and wraps them in an AttributeTable on build. Each add method appends exactly one
 * attribute, so calling the same method twice leaves two attributes under the same OID. Nothing is
 * removed until clear swaps in a new vector.
 */
package kz.synevik.ncamodule.core.attributes;

import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERUTCTime;
import kz.gov.pki.kalkan.asn1.DERUTF8String;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.jce.X509Principal;
import kz.gov.pki.kalkan.util.encoders.Base64;

public class AttributeBuilder
{
    private static final String OCSP_BASIC_RESPONSE_OID = "1.3.6.1.5.5.7.48.1.1";
    private static final String CUSTOM_SHORT_SUBJECT_DN_OID = "1.3.6.1.4.1.6801.2.8";
    private static final String CUSTOM_FILES_NAMES_OID = "1.2.840.113549.1.9.77";

    private ASN1EncodableVector attributes = new ASN1EncodableVector();

    /**
     * The vector is kept after building, so a later build also contains everything added before
     * it.
     */
    public AttributeTable build()
    {
        return new AttributeTable(this.attributes);
    }

    public void clear()
    {
        // Replaces the vector with a new empty one, so the next build holds only attributes added
        // after this call.
        this.attributes = new ASN1EncodableVector();
    }

    public void addOCSP(byte[] ocspResponse)
    {
        // The response bytes are wrapped in an octet string exactly as given, without parsing.
        Attribute attribute = new Attribute(new DERObjectIdentifier(OCSP_BASIC_RESPONSE_OID), new DERSet(new DEROctetString(ocspResponse)));
        attributes.add(attribute);
    }

    public void addSubjectDN(X509Certificate certificate)
    {
        // The cast requires the subject to be the provider's X509Principal; any other Principal
        // type makes it throw ClassCastException.
        X509Principal subjectDN = (X509Principal) certificate.getSubjectDN();
        Attribute attribute = new Attribute(new DERObjectIdentifier(CUSTOM_SHORT_SUBJECT_DN_OID), new DERSet(subjectDN.getDERObject()));
        attributes.add(attribute);
    }

    public void addFilesNames(String filesNames)
    {
        // The whole string becomes one UTF-8 value, however the caller joined several names into
        // it.
        Attribute attribute = new Attribute(new DERObjectIdentifier(CUSTOM_FILES_NAMES_OID), new DERSet(new DERUTF8String(filesNames)));
        attributes.add(attribute);
    }

    public void addSigningTime(Date date)
    {
        // UTCTime stores a two-digit year, so under its standard rule it only covers dates from
        // 1950 through 2049.
        Attribute attribute = new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(date)));
        attributes.add(attribute);
    }

    public void addSigningDescription(String description)
    {
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription,
                new DERSet(new DERUTF8String(description)));
        attributes.add(attribute);
    }

    public void addMessageDigest(String signedData)
    {
        // A null digest is skipped, and the table then has no message-digest attribute. A non-null
        // value must be Base64 text, which is decoded to raw bytes; for example "AAEC" becomes the
        // three bytes 0x00 0x01 0x02.
        if (signedData != null)
        {
            Attribute attribute = new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(Base64.decode(signedData))));
            attributes.add(attribute);
        }
    }

    public void addContentType()
    {
        // The content type is always the plain data OID, whatever was signed.
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType,
                new DERSet(PKCSObjectIdentifiers.data));
        attributes.add(attribute);
    }
}
