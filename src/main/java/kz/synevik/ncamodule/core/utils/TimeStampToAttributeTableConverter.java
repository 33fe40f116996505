/*
 * Wraps a time-stamp response as a single CMS attribute so it can be used as an attribute table.
 * The response's encoding is reparsed as a DER sequence, placed in a set as the value of an
 * attribute under TSP_RESPONSE, and returned as a one-entry table.
 */
package kz.synevik.ncamodule.core.utils;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.synevik.ncamodule.core.SignedAttributeIdentifiers;

public class TimeStampToAttributeTableConverter {

    public static AttributeTable convert(TimeStampResponse timeStampResponse) throws Exception {
        // нормализауция 
        // timeStampResponse > asn1 > der (нормализация) > derSequence > derSet > Attribute >ASN1EncodableVector > AttributeTable
        DERSequence asn1Object = (DERSequence)DERSet.fromByteArray(timeStampResponse.getEncoded());
        // CMS attribute values are a SET, so the parsed sequence becomes its only element.
        DERSet derSet = new DERSet(asn1Object);
        Attribute attribute = new Attribute(SignedAttributeIdentifiers.TSP_RESPONSE, derSet);     
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(attribute);
        return new AttributeTable(asn1EncodableVector);
    }
}
