package com.eldanix.controller.pub;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.externalroom.A4LayoutPdf;
import com.eldanix.externalroom.OfficeReadablePdf;
import com.eldanix.model.Attachment;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.service.AttachmentService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Anonymous PDF viewer for a published attachment. Returns the file bytes as {@code application/pdf}
 * (inline): an uploaded PDF is streamed as-is, and the common Office formats (odt/doc/docx/pptx/
 * xlsx) are rendered to PDF server-side.
 *
 * <p>Security: the content is served only when the attachment's public access policy allows it. A
 * revoked or expired link gets no content (403/410), and the PIN/OTP gate is enforced before any
 * bytes load.
 */
@RestController
@RequestMapping("/v1/public/attachments")
public class PublicAttachmentViewController {

    /** Formats served as-is. */
    static final Set<String> AS_IS = Set.of("pdf");

    /** Formats converted to PDF server-side. */
    static final Set<String> RENDERED = Set.of("odt", "doc", "docx", "pptx", "xlsx");

    /** Cap on served file size (50 MB) to bound memory on a large file. */
    static final long MAX_BYTES = 50L * 1024 * 1024;

    private static final Logger log = LoggerFactory.getLogger(PublicAttachmentViewController.class);

    /** The attachment service resolves + gates the public link and loads the bytes. */
    private final AttachmentService attachments;

    /**
     * The optional A4 layout renderer. When it isn't available, the plain office viewer is used.
     */
    private final ObjectProvider<A4LayoutPdf> a4;

    /**
     * Rendered PDFs cached by {@code id:size:updatedAt} so a conversion runs once per file revision,
     * bounded to 128 MB / 10 min. Uploaded PDFs are not cached.
     */
    private final Cache<String, byte[]> rendered = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10))
            .maximumWeight(128L * 1024 * 1024)
            .weigher((String key, byte[] value) -> value.length)
            .build();

    public PublicAttachmentViewController(AttachmentService attachments, ObjectProvider<A4LayoutPdf> a4) {
        this.attachments = attachments;
        this.a4 = a4;
    }

    @GetMapping("/{attachmentId}/view")
    public ResponseEntity<?> view(@PathVariable UUID attachmentId,
                                  @RequestParam(value = "pin", required = false) String pin,
                                  @RequestParam(value = "otp", required = false) String otp) {
        // A deleted attachment gets the same 404 as a missing one, so the response does not reveal
        // that it once existed.
        Optional<Attachment> found = attachments.findAttachmentById(attachmentId);
        if (found.isEmpty() || found.get().isDeleted()) {
            return error(HttpStatus.NOT_FOUND, "Not found", "ERR_NOT_FOUND");
        }
        Attachment att = found.get();

        // The attachment's own public access policy.
        AttachmentService.AttachmentPublicAccess access = attachments.resolvePublicAccess(att);
        if (!access.publiclyViewable()) {
            // Expiry is checked only after the policy refuses access: an expired link answers 410,
            // and any other refusal answers 403.
            if (attachments.publicLinkExpired(att)) {
                return error(HttpStatus.GONE, "This link has expired.", "ERR_LINK_EXPIRED");
            }
            return error(HttpStatus.FORBIDDEN, "Access to this link has been revoked by the owner.",
                    "ERR_ACCESS_REVOKED");
        }
        if (!attachments.isPublicAccessSatisfied(access, pin, otp)) {
            // Too many wrong attempts: tell the caller when to retry.
            long retryAfter = attachments.pinThrottleRetryAfterSeconds(access, pin);
            // A positive retry-after means the PIN is throttled, and the caller gets the throttle
            // response instead of the plain 403.
            if (retryAfter > 0) {
                return PinThrottleResponse.tooManyAttempts(retryAfter);
            }
            return error(HttpStatus.FORBIDDEN, "PIN or one-time code is required for this public file",
                    "ERR_PUBLIC_ACCESS_REQUIRED");
        }

        String name = fileName(att);
        String ext = extension(name);
        // The type and size checks use the stored name and file size, so an unsupported or
        // oversized file (over 52,428,800 bytes) is refused before any content is loaded.
        if ((!AS_IS.contains(ext) && !RENDERED.contains(ext)) || att.getFileSize() > MAX_BYTES) {
            return noPreview();
        }
        try {
            // Uploaded PDFs are loaded on every request; only converted office files go through
            // the cache.
            Optional<byte[]> pdf = AS_IS.contains(ext) ? asIs(att.getId())
                    : rendered(att, name, ext);
            if (pdf.isEmpty()) return noPreview();
            HttpHeaders h = new HttpHeaders();
            h.setContentType(MediaType.APPLICATION_PDF);
            // Inline so the embedded viewer renders it rather than offering a download.
            h.set(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline()
                    .filename(pdfName(name), StandardCharsets.UTF_8).build().toString());
            // Disable MIME sniffing and keep the content out of caches.
            h.set("X-Content-Type-Options", "nosniff");
            h.setCacheControl("private, no-store");
            return new ResponseEntity<>(pdf.get(), h, HttpStatus.OK);
        } catch (Exception e) {
            log.debug("public view {} unavailable: {}", attachmentId, e.toString());
            return noPreview();
        }
    }

    /** A PDF is served as-is — but only if its bytes are actually a PDF (guards a misnamed blob). */
    private Optional<byte[]> asIs(UUID id) throws IOException {
        Optional<byte[]> bytes = attachments.loadAttachmentContent(id);
        return bytes.filter(PublicAttachmentViewController::looksLikePdf);
    }

    /**
     * Renders an office file to PDF, then validates + caches it.
     */
    private Optional<byte[]> rendered(Attachment att, String name, String ext) throws Exception {
        // The key changes when the size or update time changes, so a new revision misses the
        // cache. Old entries age out after 10 minutes or under the 128 MB weight cap.
        String key = att.getId() + ":" + att.getFileSize() + ":" + att.getUpdatedAt();
        byte[] cached = rendered.getIfPresent(key);
        if (cached != null) return Optional.of(cached);
        Optional<byte[]> bytes = attachments.loadAttachmentContent(att.getId());
        // Empty or missing content yields no preview without calling a renderer.
        if (bytes.isEmpty() || bytes.get().length == 0) return Optional.empty();
        // Prefer the A4 layout renderer when available; otherwise fall back to the plain office
        // viewer. An empty result means "no preview".
        A4LayoutPdf layout = a4.getIfAvailable();
        Optional<byte[]> pdf = layout != null ? layout.render(name, bytes.get())
                : OfficeReadablePdf.render(name, bytes.get());
        // Only output that starts with the PDF header is cached. A failed render is retried on the
        // next request.
        pdf = pdf.filter(PublicAttachmentViewController::looksLikePdf);
        pdf.ifPresent(p -> rendered.put(key, p));
        return pdf;
    }

    /** True if the bytes start with the PDF magic header. */
    static boolean looksLikePdf(byte[] bytes) {
        // Arrays shorter than five bytes are rejected. The check covers only the "%PDF-" prefix,
        // not the rest of the file.
        return bytes != null && bytes.length >= 5
                && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F' && bytes[4] == '-';
    }

    static String fileName(Attachment att) {
        String n = att.getOriginalFileName();
        // The stored file name is used when the original name is blank. If both are null the
        // result is "", whose extension "" leads to no preview.
        if (n == null || n.isBlank()) n = att.getFileName();
        return n == null ? "" : n.trim();
    }

    static String extension(String name) {
        // The extension is the text after the last dot, in lower case: "Q1.Report.DOCX" gives
        // "docx". A name with no dot, or ending in a dot, gives "".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String pdfName(String name) {
        // Only the last extension is replaced: "report.docx" becomes "report.pdf", "a.b.c" becomes
        // "a.b.pdf", "notes" becomes "notes.pdf", and a blank name becomes "document.pdf".
        String base = name == null || name.isBlank() ? "document" : name.replaceAll("\\.[^.]*$", "");
        return base + ".pdf";
    }

    private static ResponseEntity<Object> noPreview() {
        return error(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "No preview for this file", "ERR_NO_PREVIEW");
    }

    private static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
    }
}
