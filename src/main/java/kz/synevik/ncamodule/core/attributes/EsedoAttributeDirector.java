/*
 * Runs an AttributeBuilder in a fixed order to assemble signed attributes from the values passed
 * to the constructor, and caches the resulting table on first use. make returns that table, and
 * makeAsByteArray DER-encodes the same attributes as one SET. Both methods fill the table only
 * once, so later calls reuse it even if the shared builder changes afterwards.
 */
package kz.synevik.ncamodule.core.attributes;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.pki.kalkan.asn1.DEROutputStream;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

public class EsedoAttributeDirector
{
    private AttributeBuilder builder;
    private X509Certificate certificate;
    private byte[] ocspResponse;
    private String filesNames;
    private Date signingTime;
    private String signedData;

    /**
     * Null until the first make or makeAsByteArray call, and the cached table after that.
     */
    private AttributeTable attributes = null;

    public EsedoAttributeDirector(AttributeBuilder builder,
                                  X509Certificate certificate,
                                  byte[] ocspResponse,
                                  String filesNames,
                                  Date signingTime,
                                  String signedData)
    {
        this.builder = builder;
        this.certificate = certificate;
        this.ocspResponse = ocspResponse;
        this.filesNames = filesNames;
        this.signingTime = signingTime;
        this.signedData = signedData;
    }

    private void prepareTable()
    {
        // The builder is not cleared first, so any attributes it already holds also end up in the
        // table.
        if (attributes == null)
        {
            builder.addOCSP(ocspResponse);
            builder.addSubjectDN(certificate);
            builder.addFilesNames(filesNames);
            builder.addSigningTime(signingTime);
            // The trailing space in this text is encoded as part of the description value.
            builder.addSigningDescription("ESEDO ");
            builder.addMessageDigest(signedData);
            builder.addContentType();
            attributes = builder.build();
        }
    }

    public byte[] makeAsByteArray()
    {
        try
        {
            prepareTable();

            // Under DER, a SET's elements are sorted by their encodings, so the attribute order in
            // the output bytes can differ from the order they were added in.
            DERSet signedAttributes = new DERSet(attributes.toASN1EncodableVector());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            try (DEROutputStream aOut = new DEROutputStream(bOut))
            {
                aOut.writeObject(signedAttributes);
                byte[] bytes = bOut.toByteArray();
                bOut.close();
                return bytes;
            }
        } catch (Exception e)
        {
            // Any encoding failure is rethrown unchecked, with the original exception attached as
            // its cause.
            throw new RuntimeException("Could not build attributes table!", e);
        }
    }

    public AttributeTable make()
    {
        try
        {
            prepareTable();
            return attributes;
        } catch (Exception e)
        {
            throw new RuntimeException("Could not build attributes table!", e);
        }
    }
}
