package com.eldanix.sendlink.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Appends the certificate page to the END of the original PDF and, when a signer is configured,
 * seals the whole merged file.
 */
public final class SignedPdfAssembler {

    private final SigningCertificatePage certificatePage;
    private final PadesSigner signer;

    public SignedPdfAssembler(SigningCertificatePage certificatePage, PadesSigner signer) {
        this.certificatePage = certificatePage;
        this.signer = signer;
    }

    public record Result(byte[] pdf,
                         /** SHA-256 of {@link #pdf}. */
                         String sha256After,
                         int pageCount,
                         boolean sealed,
                         boolean devSeal,
                         /** Certificate rendered with a CJK fallback. */
                         boolean cjkFallback) {}

    /** The certificate's dev-seal flag is aligned with the signer's key before rendering. */
    public Result assemble(byte[] documentPdf, SigningCertificatePage.Data data) {
        // Without a signer the page is rendered as non-dev. With a signer it follows the key's dev
        // flag, so the rendered page and the seal always agree.
        boolean dev = signer != null && signer.key().dev();
        // Data is rebuilt only when the flag differs; otherwise the caller's instance is used as
        // is.
        if (data.devSeal() != dev) data = withDevSeal(data, dev);
        var certificate = certificatePage.render(data);

        byte[] merged;
        int pages;
        try (PDDocument doc = PDDocument.load(documentPdf);
             PDDocument cert = PDDocument.load(certificate.pdf());
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Append, do not place: the original pages stay pages 1..N untouched.
            new PDFMergerUtility().appendDocument(doc, cert);
            // The count is taken after merging, so it includes the certificate pages.
            pages = doc.getNumberOfPages();
            // Full save, not incremental.
            doc.save(out);
            merged = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("signed pdf assemble", e);
        }

        if (signer != null) {
            // Falls back to the current time when no signing time is given.
            Instant at = data.signedAt() == null ? Instant.now() : data.signedAt();
            String reason = "Signed by " + nullToEmpty(data.signerName())
                    + " <" + nullToEmpty(data.signerEmail()) + ">";
            merged = signer.sign(merged, reason, "Layers", at);
        }
        // The hash is taken last, so it matches the returned bytes whether or not they were
        // sealed.
        return new Result(merged, sha256(merged), pages, signer != null, dev, certificate.cjkFallback());
    }

    /** Hex SHA-256 of the given bytes. */
    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // JDK always has SHA-256
        }
    }

    private static SigningCertificatePage.Data withDevSeal(SigningCertificatePage.Data d, boolean dev) {
        // The argument order must match the Data record's components. Only devSeal changes.
        return new SigningCertificatePage.Data(
                d.documentName(), d.sha256Before(), d.senderName(), d.senderOrganization(),
                d.signerName(), d.signerEmail(), d.emailVerified(), d.signedAt(), d.ip(),
                d.userAgent(), d.method(), d.lang(), d.agreementText(), d.journalId(),
                d.verificationUrl(), dev, d.madeWithLayers());
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
