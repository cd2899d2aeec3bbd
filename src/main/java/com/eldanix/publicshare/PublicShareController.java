/*
 * Serves the recipient side of a share link under PATH by delegating each request to
 * PublicShareService with the resolved client IP. Service rejections become JSON error bodies
 * through error(), always with no-store caching. The file, preview and pdf endpoints all load the
 * same stored file through service.file and then differ. The raw download may be refused by an
 * optional download gate, the preview goes through an optional thumbnail client, and the PDF is
 * rendered then stamped. The gate and the preview client are setter-injected and stay null when no
 * such bean exists.
 */
package com.eldanix.publicshare;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public part of the share link — the recipient path. The code in the path identifies
 * the share.
 *
 * <p>Responses carry Cache-Control: no-store, and the read endpoints also
 * X-Robots-Tag: noindex.
 */
@RestController("antennaPublicShareController")
@org.springframework.context.annotation.Profile("server")
@org.springframework.boot.autoconfigure.condition.ConditionalOnProperty(
        name = "layers.public-share.enabled", havingValue = "true")
@RequestMapping(PublicShareController.PATH)
@Tag(name = "Public share", description = "Ссылка «Отправить» со страницы, файла или расчёта")
public class PublicShareController {

    /**
     * The refusal link built in file() spells the same prefix literally, so changing this value
     * means changing that string too.
     */
    public static final String PATH = "/v1/public/share";

    private final PublicShareService service;

    public PublicShareController(PublicShareService service) {
        this.service = service;
    }

    /**
     * The body is optional and may reach the service as null. A null user marks an anonymous
     * creator.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Создать ссылку «Отправить» (аноним или вошедший)")
    public ResponseEntity<Object> create(@RequestBody(required = false) Map<String, Object> body,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                         HttpServletRequest request) {
        try {
            PublicShareService.Created created = service.create(body,
                    user == null ? null : user.getId(),
                    ClientIpResolver.resolve(request));
            // A LinkedHashMap keeps the JSON keys in the order code, url, shareId.
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("code", created.code());
            out.put("url", created.url());
            out.put("shareId", created.shareId());
            return ResponseEntity.status(HttpStatus.CREATED)
                    .cacheControl(CacheControl.noStore())
                    .body(out);
        } catch (PublicShareService.Rejected e) {
            // Rejections keep the service's status and code instead of the 201.
            return error(e);
        }
    }

    /**
     * Only a mobile or desktop bucket from the User-Agent reaches the service, never the header
     * itself.
     */
    @GetMapping("/{code}")
    @Operation(summary = "Что под ссылкой «Отправить»")
    public ResponseEntity<Object> open(@PathVariable String code, HttpServletRequest request) {
        try {
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .body(service.open(code, ClientIpResolver.resolve(request),
                            device(request.getHeader("User-Agent"))));
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    @GetMapping("/{code}/status")
    @Operation(summary = "Статус ссылки «Отправить» для отправителя (Opened)")
    public ResponseEntity<Object> status(@PathVariable String code,
                                         HttpServletRequest request) {
        // Same headers as open, without device detection.
        try {
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .body(service.status(code, ClientIpResolver.resolve(request)));
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Confirms a sender's share-reply address. A browser landing page, not JSON:
     * 200 when confirmed, 410 when the link is expired or already used.
     */
    @GetMapping(value = "/confirm-email", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> confirmEmail(@RequestParam(value = "t", required = false) String t) {
        // A missing t parameter arrives as null, and the service alone decides the outcome.
        boolean ok = service.confirmEmail(t);
        // The message is fixed text, yet it is still HTML-escaped before being placed in the page.
        String text = ok
                ? "Email confirmed. Replies from your recipients will come to this address."
                + " / Почта подтверждена: ответы получателей придут на этот адрес."
                : "This link has expired or was already used."
                        + " / Ссылка устарела или уже использована.";
        // 410 Gone rather than 404 signals a link that existed but can no longer be used.
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.GONE)
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .contentType(MediaType.TEXT_HTML)
                .body("<!doctype html><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>Layers</title>"
                        + "<p style=\"font:16px system-ui;max-width:560px;margin:15vh auto;padding:0 16px\">"
                        + org.springframework.web.util.HtmlUtils.htmlEscape(text) + "</p>");
    }

    @PostMapping(value = "/{code}/reply", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Ответ получателя: agree / question / disagree — письмо отправителю")
    public ResponseEntity<Object> reply(@PathVariable String code,
                                        @RequestBody(required = false) Map<String, Object> body,
                                        HttpServletRequest request) {
        try {
            // The reply result is returned as JSON without the noindex header that the read
            // endpoints send.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(service.reply(code, body, ClientIpResolver.resolve(request)));
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Optional download gate: when present and the caller may not get the clean original,
     * {@link #file} refuses and points at the stamped PDF instead.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setDownloadGate(com.eldanix.sendlink.plan.DownloadGate gate) { this.gate = gate; }
    /**
     * Null when no gate bean exists; file() then always serves the original.
     */
    private com.eldanix.sendlink.plan.DownloadGate gate;

    /**
     * Preview widths; the requested width rounds up to the next one, capped at the largest.
     */
    static final List<Integer> PREVIEW_WIDTHS = List.of(480, 960, 1440);

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setPreview(com.eldanix.preview.DocumentPreviewClient preview) { this.preview = preview; }
    /**
     * Null when no preview client bean exists; previewImage() then always answers 404
     * ERR_SHARE_PREVIEW.
     */
    private com.eldanix.preview.DocumentPreviewClient preview;

    @GetMapping("/{code}/preview")
    @Operation(summary = "Эскиз первой страницы копии под ссылкой «Отправить»")
    public ResponseEntity<Object> previewImage(@PathVariable String code,
                                               @RequestParam(value = "w", defaultValue = "960") int width,
                                               HttpServletRequest request) {
        // A disabled or absent preview client gives the same 404 as a failed thumbnail, so callers
        // cannot tell the two cases apart.
        if (preview == null || !preview.enabled()) {
            return error(new PublicShareService.Rejected(404, "ERR_SHARE_PREVIEW"));
        }
        try {
            // Access checks happen in service.file, and any rejection skips the thumbnail work.
            PublicShareStore.File f = service.file(code, ClientIpResolver.resolve(request));
            // Without a stored name, the extension still reaches the renderer: ext "docx" gives
            // "document.docx".
            String name = f.fileName() == null ? "document." + f.ext() : f.fileName();
            // Rounds up to the first listed width at or above the request. For example, 500 gives
            // 960, 960 stays 960, 2000 gives 1440, and 0 or a negative value gives 480.
            int w = PREVIEW_WIDTHS.stream().filter(x -> x >= width)
                    .findFirst().orElse(PREVIEW_WIDTHS.get(PREVIEW_WIDTHS.size() - 1));
            // Cache key: hash of the file bytes plus the width
            java.util.Optional<byte[]> png = preview.thumbnail(
                    "public-share:" + sha256(f.content()) + ":" + w, name, f.content(), w, null);
            // An empty Optional from the thumbnail client is reported with the same 404 code as a
            // disabled preview.
            if (png.isEmpty()) {
                return error(new PublicShareService.Rejected(404, "ERR_SHARE_PREVIEW"));
            }
            // nosniff keeps browsers from treating the PNG bytes as another content type.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .header("X-Content-Type-Options", "nosniff")
                    .contentType(MediaType.IMAGE_PNG)
                    .body(png.get());
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /**
     * Returns 64 lowercase hex characters. Java platforms must provide SHA-256, so the checked
     * exception is only wrapped.
     */
    private static String sha256(byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @GetMapping("/{code}/file")
    @Operation(summary = "Копия файла черновика под ссылкой «Отправить»")
    public ResponseEntity<Object> file(@PathVariable String code, HttpServletRequest request) {
        try {
            // Loaded before the gate check, so an unknown or refused code answers with the
            // service's own status rather than with a gate refusal.
            PublicShareStore.File f = service.file(code, ClientIpResolver.resolve(request));
            java.util.UUID user = com.eldanix.sendlink.plan.DownloadGate.currentUserId();
            // Without a gate every caller gets the clean original. With one, callers it does not
            // clear are refused and pointed at the stamped PDF endpoint below.
            if (gate != null && !gate.allowsClean(user)) {
                // The slug is optional in the refusal; an unknown code gives null here.
                String slug = service.peek(code)
                        .map(PublicShareStore.Row::slug).orElse(null);
                // The automated flag comes from the raw User-Agent, separately from device().
                return gate.refuse(user,
                        new com.eldanix.sendlink.plan.DownloadGate.Refusal(
                                "share", f.ext(), slug, null,
                                "/v1/public/share/" + code + "/pdf"),
                        com.eldanix.sendlink.SendLinkAnalytics.automated(
                                request.getHeader("User-Agent")));
            }
            // The filename is encoded as UTF-8 in Content-Disposition. Without a stored name it
            // falls back to "document" with no extension, unlike the preview and pdf fallback.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .header("X-Content-Type-Options", "nosniff")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition",
                            ContentDisposition.attachment()
                                    .filename(f.fileName() == null ? "document" : f.fileName(),
                                            StandardCharsets.UTF_8)
                                    .build().toString())
                    .body(f.content());
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /**
     * PDF of the shared file with the "Made with Layers" stamp; 422 when it cannot be
     * rendered.
     */
    @GetMapping("/{code}/pdf")
    @Operation(summary = "PDF с пометкой «Made with Layers» копии под ссылкой «Отправить»")
    public ResponseEntity<Object> pdf(@PathVariable String code, HttpServletRequest request) {
        try {
            // Same access path as file(), but no download gate is consulted before rendering.
            PublicShareStore.File f = service.file(code, ClientIpResolver.resolve(request));
            String name = f.fileName() == null ? "document." + f.ext() : f.fileName();
            java.util.Optional<byte[]> pdf;
            try {
                // Renders a PDF first and then stamps it; if either step yields empty, the caller
                // gets a 422.
                pdf = com.eldanix.externalroom.OfficeReadablePdf.render(name, f.content())
                        .flatMap(com.eldanix.guestdraft.MadeWithLayersPdf::stamp);
            } catch (Exception e) {
                pdf = java.util.Optional.empty();
            }
            if (pdf.isEmpty()) {
                return ResponseEntity.status(422)
                        .cacheControl(CacheControl.noStore())
                        .body(Map.of("error", "ERR_SHARE_PDF"));
            }
            // Strips one trailing extension of one to five letters or digits. "report.final.docx"
            // gives "report.final", "notes" stays "notes", and "file.longext6" has eight
            // characters after the dot, so it stays whole and becomes "file.longext6.pdf".
            String base = name.replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .header("X-Content-Type-Options", "nosniff")
                    .contentType(MediaType.APPLICATION_PDF)
                    .header("Content-Disposition",
                            ContentDisposition.attachment()
                                    .filename(base + ".pdf", StandardCharsets.UTF_8)
                                    .build().toString())
                    .body(pdf.get());
        } catch (PublicShareService.Rejected e) {
            return error(e);
        }
    }

    /**
     * The status comes from the rejection, and the body is always a one-key map of the error code.
     * Error responses carry no noindex header.
     */
    private static ResponseEntity<Object> error(PublicShareService.Rejected e) {
        ResponseEntity.BodyBuilder b = ResponseEntity.status(e.status)
                .cacheControl(CacheControl.noStore());
        if (e.status == 429) {
            // 3600 seconds tells a rate-limited client to wait one hour.
            b = b.header("Retry-After", "3600");
        }
        return b.body(Map.of("error", e.code));
    }

    /** Coarse two-bucket device rule: mobile or desktop; never the raw user-agent. */
    static String device(String userAgent) {
        // A missing User-Agent counts as desktop.
        if (userAgent == null) {
            return "desktop";
        }
        String value = userAgent.toLowerCase(java.util.Locale.ROOT);
        // A substring match on the lower-cased value: any header containing one of these words,
        // tablets included, counts as mobile.
        return value.matches(".*(android|iphone|ipad|ipod|mobile).*") ? "mobile" : "desktop";
    }
}
