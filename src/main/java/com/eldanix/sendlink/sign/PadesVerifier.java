/*
 * Checks the last signature dictionary of a PDF. It first checks that the ByteRange spans the
 * whole file, leaving only a hex Contents string as the gap. It then rebuilds the signed bytes and
 * parses the detached CMS from that gap, after withoutPadding trims the trailing zeros. It
 * verifies the single signer against the certificate embedded in the CMS. Last, it checks that
 * signing-certificate-v2 hashes that certificate and that no signing-time is present. Each outcome
 * is returned as a Result, including exceptions, which become failed Results.
 */
package com.eldanix.sendlink.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** Re-derives a PAdES signature's signed bytes from the ByteRange and checks
 *  the CMS against them. */
public final class PadesVerifier {

    /** Outcome of a verification; {@code problem} is null when valid. */
    public record Result(boolean valid, boolean coversWholeFile, String subFilter, X509Certificate signer, String problem) {
        /**
         * Marks everything false or null except the message, including coversWholeFile, even when
         * the ByteRange checks already passed.
         */
        static Result fail(String problem) { return new Result(false, false, null, null, problem); }
    }

    private PadesVerifier() { }

    /** Strip the zero-padding from a {@code /Contents} window (the entire hex
     *  gap, decoded) down to the DER CMS it actually contains. Non-zero
     *  trailing bytes still fail. */
    static byte[] withoutPadding(byte[] contents) throws IOException {
        // ByteArrayInputStream.close has no effect, so available() still works after the
        // ASN1InputStream is closed. contents.length minus available() is the length of the first
        // DER object. For a 2,000-byte CMS in a 32,768-byte window, used is 2,000, bytes 2,000 to
        // 32,767 must be zero, and the first 2,000 are returned.
        ByteArrayInputStream in = new ByteArrayInputStream(contents);
        try (ASN1InputStream asn1 = new ASN1InputStream(in)) {
            if (asn1.readObject() == null) {
                throw new IOException("empty Contents");
            }
        }
        int used = contents.length - in.available();
        for (int i = used; i < contents.length; i++) {
            if (contents[i] != 0) {
                throw new IOException("garbage after CMS in Contents");
            }
        }
        return Arrays.copyOf(contents, used);
    }

    /** Verify the latest signature dictionary of {@code pdf}. */
    public static Result verify(byte[] pdf) {
        try (PDDocument doc = PDDocument.load(pdf)) {
            List<PDSignature> sigs = doc.getSignatureDictionaries();
            if (sigs.isEmpty()) return Result.fail("no signature");
            // Only the last dictionary in the list is checked; earlier signatures are not
            // examined.
            PDSignature sig = sigs.get(sigs.size() - 1);

            // For a 100,000-byte file, [0, 20000, 85538, 14462] passes: '<' is at 20,000, '>' at
            // 85,537, and 85,538 + 14,462 = 100,000. The long cast keeps that sum from overflowing
            // int.
            int[] br = sig.getByteRange();
            if (br == null || br.length != 4) return Result.fail("bad ByteRange");
            // ByteRange invariants: starts at 0, the gap is the <...> Contents string, ends at EOF.
            boolean covers = br[0] == 0
                    && br[1] > 0 && br[2] > br[1]
                    && (long) br[2] + br[3] == pdf.length
                    && pdf[br[1]] == '<' && pdf[br[2] - 1] == '>';
            if (!covers) return new Result(false, false, sig.getSubFilter(), null, "ByteRange does not cover the file");
            // Every byte between the brackets must be a hex digit, so whitespace also fails here.
            for (int i = br[1] + 1; i < br[2] - 1; i++) {
                if (Character.digit(pdf[i], 16) < 0) {
                    return new Result(false, false, sig.getSubFilter(), null, "gap is not the Contents hex string");
                }
            }

            byte[] signed = sig.getSignedContent(pdf);
            // Decodes the br[2] - br[1] - 2 digits between the brackets. An odd count makes
            // parseHex throw, which the generic catch reports.
            byte[] contents = HexFormat.of()
                    .parseHex(new String(pdf, br[1] + 1, br[2] - br[1] - 2, StandardCharsets.US_ASCII));
            CMSSignedData cms = new CMSSignedData(
                    new CMSProcessableByteArray(signed), withoutPadding(contents));
            Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
            if (signers.size() != 1) return Result.fail("expected one signer");
            SignerInformation si = signers.iterator().next();
            // The certificate comes from the CMS itself and is matched by the signer identifier;
            // nothing here checks it against any outside trust store.
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(si.getSID());
            if (certs.isEmpty()) return Result.fail("signer certificate missing");
            X509CertificateHolder holder = certs.iterator().next();
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
            // From this point the ByteRange is known to cover the file, so later failures report
            // coversWholeFile as true.
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                return new Result(false, true, sig.getSubFilter(), cert, "signature does not verify");
            }
            // The signing-certificate-v2 attribute must name the signer's
            // certificate, and no signing-time may be in the CMS.
            AttributeTable attrs = si.getSignedAttributes();
            // attrs is null when the CMS has no signed attributes, which is reported the same way
            // as a missing attribute.
            Attribute scv2 = attrs == null ? null
                    : attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
            if (scv2 == null) {
                return new Result(false, true, sig.getSubFilter(), cert, "no signing-certificate-v2");
            }
            // Only the first ESSCertIDv2 is compared, against a digest of the signer certificate
            // made with the hash algorithm that entry declares.
            ESSCertIDv2 id =
                    SigningCertificateV2.getInstance(
                            scv2.getAttrValues().getObjectAt(0)).getCerts()[0];
            // The digest is looked up by the OID string. An algorithm the provider does not know
            // makes getInstance throw, which the generic catch turns into a failed Result.
            byte[] expect = MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId())
                    .digest(holder.getEncoded());
            if (!Arrays.equals(expect, id.getCertHash())) {
                return new Result(false, true, sig.getSubFilter(), cert, "signing-certificate-v2 mismatch");
            }
            if (attrs.get(CMSAttributes.signingTime) != null) {
                return new Result(false, true, sig.getSubFilter(), cert, "signing-time must not be in PAdES CMS");
            }
            return new Result(true, true, sig.getSubFilter(), cert, null);
        } catch (IOException e) {
            // Covers load failures and withoutPadding's "empty Contents" and "garbage after CMS"
            // errors.
            return Result.fail("unreadable: " + e.getMessage());
        } catch (Exception e) {
            // Report the root cause as well as the outer exception.
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            // Appends the innermost cause, e.g. "IllegalStateException: x (IOException: y)".
            // Nothing is added when the exception has no cause.
            return Result.fail(e.getClass().getSimpleName() + ": " + e.getMessage()
                    + (root == e ? "" : " (" + root.getClass().getSimpleName() + ": " + root.getMessage() + ")"));
        }
    }
}
