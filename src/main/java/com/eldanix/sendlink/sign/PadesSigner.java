/*
 * Signs a PDF as an incremental update with a detached CMS. sign adds a signature dictionary whose
 * /Filter is Adobe.PPKLite and /SubFilter is ETSI.CAdES.detached, then has PDFBox write the update
 * with a reserved Contents gap. PDFBox hands back the bytes covered by the ByteRange, cms signs
 * them with the SealKey given at construction, and the result is written into the gap. Both
 * methods read the same key: its certificate() is treated as the signer's leaf, and chain() is
 * embedded in the CMS. The CMS carries signing-certificate-v2 and has the default signing-time
 * attribute removed.
 */
package com.eldanix.sendlink.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** PAdES signer — signs the PDF incrementally with a detached CMS in
 *  {@code Contents}, using {@code /Filter /Adobe.PPKLite} and
 *  {@code /SubFilter /ETSI.CAdES.detached}. The CMS carries the PAdES
 *  {@code signing-certificate-v2} attribute and no {@code signing-time}. */
public final class PadesSigner {

    public static final COSName SUB_FILTER = COSName.getPDFName("ETSI.CAdES.detached");

    /** Space reserved for the CMS signature in {@code Contents}. */
    private static final int SIGNATURE_SIZE = 32768;

    /**
     * Holds the private key and the certificate chain; certificate() is used as the leaf for the
     * /Name, the ESS certificate hash and the signer identifier.
     */
    private final SealKey key;

    public PadesSigner(SealKey key) { this.key = key; }

    public SealKey key() { return key; }

    /** Sign a copy of {@code pdf}'s bytes incrementally. {@code signTime} null
     *  → now. */
    public byte[] sign(byte[] pdf, String reason, String location, Instant signTime) {
        // Contents is written as hex, so each reserved byte takes two characters. The initial
        // capacity adds 4096 bytes of room for the new dictionaries, e.g. a 100,000-byte PDF gives
        // 100,000 + 65,536 + 4,096 = 169,632. The stream still grows past this if needed.
        try (PDDocument doc = PDDocument.load(pdf);
             ByteArrayOutputStream out = new ByteArrayOutputStream(pdf.length + SIGNATURE_SIZE * 2 + 4096)) {
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(SUB_FILTER);
            sig.setName(commonName(key.certificate()));
            if (reason != null) sig.setReason(reason);
            if (location != null) sig.setLocation(location);
            // The sign date is set in UTC; a null signTime falls back to Instant.now().
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis((signTime == null ? Instant.now() : signTime).toEpochMilli());
            sig.setSignDate(cal); // displayed-only - CMS signed attrs carry none

            SignatureOptions opts = new SignatureOptions();
            // The encoded CMS from cms has to fit in this 32768-byte reservation.
            opts.setPreferredSignatureSize(SIGNATURE_SIZE);
            doc.addSignature(sig, opts);

            // Writes the update with a placeholder Contents. getContent must be read before
            // setSignature, because it yields exactly the ByteRange bytes, which are the whole
            // output except the gap.
            ExternalSigningSupport support = doc.saveIncrementalForExternalSigning(out);
            byte[] toSign = support.getContent().readAllBytes();
            support.setSignature(cms(toSign));
            // out holds the signed file only after setSignature has filled the gap, so toByteArray
            // comes last.
            opts.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("pades sign", e);
        }
    }

    /** Detached CMS over {@code content}: SHA256withECDSA for EC keys,
     *  SHA256withRSA otherwise. No {@code signing-time}; the
     *  {@code signing-certificate-v2} attribute names only the leaf. */
    byte[] cms(byte[] content) {
        try {
            X509Certificate leaf = key.certificate();
            // Only a key reporting "EC" gets ECDSA; every other key algorithm is signed as
            // SHA256withRSA.
            String alg = "EC".equals(key.privateKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            ContentSigner cs = new JcaContentSignerBuilder(alg).build(key.privateKey());

            // signing-certificate-v2 over the leaf with SHA-256 - naming ONLY the signer leaf.
            byte[] certHash = MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded());
            // The ESS identifier holds the SHA-256 hash of the DER leaf plus its issuer DN and
            // serial. PadesVerifier recomputes this hash over the encoding of the certificate that
            // matches the signer.
            ESSCertIDv2 certId = new ESSCertIDv2(
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                    certHash,
                    new IssuerSerial(new GeneralNames(new GeneralName(
                            X500Name.getInstance(leaf.getIssuerX500Principal().getEncoded()))),
                            leaf.getSerialNumber()));
            ASN1EncodableVector signed = new ASN1EncodableVector();
            signed.add(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{ certId }))));

            // The default generator starts from the signing-certificate-v2 table and adds its
            // standard attributes, which include signing-time.
            DefaultSignedAttributeTableGenerator defaults =
                    new DefaultSignedAttributeTableGenerator(new AttributeTable(signed));
            JcaSignerInfoGeneratorBuilder sigInfo = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build());
            // Wraps the defaults and drops signing-time after they are built, so the attribute
            // never reaches the signed set.
            sigInfo.setSignedAttributeGenerator(params -> {
                Hashtable<Object, Object> a = defaults.getAttributes(params).toHashtable();
                a.remove(CMSAttributes.signingTime); // no signing-time in PAdES
                return new AttributeTable(a);
            });

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The signer info is built from the leaf, which the verifier later uses to find the
            // matching certificate in the CMS.
            gen.addSignerInfoGenerator(sigInfo.build(cs, leaf));
            // The whole chain is embedded so the signer certificate can be found inside the CMS
            // itself.
            gen.addCertificates(new JcaCertStore(key.chain()));
            // false leaves the content out of the CMS (detached). A PDF reader re-reads those
            // bytes through the ByteRange instead.
            return gen.generate(new CMSProcessableByteArray(content), false).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("pades cms", e);
        }
    }

    /** PDF signature /Name — the CN of the subject, or the whole DN if none. */
    private static String commonName(X509Certificate cert) {
        // getName() gives the comma-separated RFC 2253 form. "CN=Seal,O=Org" yields "Seal", and a
        // subject without a CN returns the whole DN.
        String dn = cert.getSubjectX500Principal().getName();
        for (String part : dn.split(",")) {
            String p = part.trim();
            if (p.startsWith("CN=")) return p.substring(3);
        }
        return dn;
    }
}
