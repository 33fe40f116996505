/*
 * Looks up one attribute in a CMS attribute table by its identifier and returns the first of its
 * values as a DER object. Returns null when the table has no such attribute.
 */
package kz.synevik.ncamodule.core.utils;

import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

public class AttributeUtil {
    public static DERObject getAttributeObject(AttributeTable attributeTable, DERObjectIdentifier attributeIdentifier) {
        Attribute attribute = attributeTable.get(attributeIdentifier);

        return attribute == null ? null : attribute.getAttrValues().getObjectAt(0).getDERObject();
    }
}
