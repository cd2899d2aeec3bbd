/*
 * Answers the public, gate-protected requests for attachments embedded in a published page, and
 * acts as the read-only WOPI host that the office viewer calls back. viewer and snapshot both pass
 * pin and otp through PublicPageAttachments.open and answer its throttle response or a 404 before
 * doing any work. viewer then goes through viewerEntry, which builds an editor URL pointing back
 * at this controller's WOPI routes and attaches a freshly issued viewer token. The WOPI routes
 * re-validate that token through byViewerToken on every call, serve the file information and
 * bytes, and refuse writes. The configured URLs are normalised once in the constructor, and a
 * blank editor URL switches off the viewer for its formats.
 */
package com.eldanix.controller.pub;

import com.eldanix.model.Attachment;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.service.AttachmentService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public front end for attachments embedded in a published page: the office viewer entry and the
 * snapshot behind the page's gate ({@link PublicPageAttachments}), and the read-only WOPI host the
 * viewer reads the file from with its viewer token. Anything that does not resolve answers 404.
 */
@RestController
@RequestMapping(PublicPageAttachmentController.PATH)
public class PublicPageAttachmentController {

    /**
     * Serves as the request mapping and as the template viewerEntry fills with the page id to
     * build the WOPISrc, so the callback address always matches the routes below.
     */
    public static final String PATH = "/v1/public/pages/{pageId}/attachments";

    private final PublicPageAttachments attachments;
    private final PageAttachmentSnapshots snapshots;
    private final AttachmentService attachmentService;
    /** Public origin the WOPISrc is built from. */
    private final String publicBaseUrl;
    /** Editor addresses; empty means the format has no embedded viewer. */
    private final String a4Url;
    /**
     * Editor used by editorAction for xlsx and xlsm files; when blank, those extensions get a 404
     * from viewerEntry.
     */
    private final String f1Url;
    /**
     * Editor used by editorAction for pptx files, under a different path suffix; when blank, pptx
     * gets a 404 from viewerEntry.
     */
    private final String p2Url;

    /**
     * Each URL falls back first to a second property and then to a default: a local address for
     * the public base, and empty for the editors, which leaves their formats without a viewer.
     */
    public PublicPageAttachmentController(
            PublicPageAttachments attachments,
            PageAttachmentSnapshots snapshots,
            AttachmentService attachmentService,
            @Value("${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}") String publicBaseUrl,
            @Value("${layers.external-room.a4-url:${layers.fastdoc.url:}}") String a4Url,
            @Value("${layers.external-room.f1-url:${layers.fastsheet.url:}}") String f1Url,
            @Value("${layers.external-room.p2-url:${layers.fastslide.url:}}") String p2Url) {
        this.attachments = attachments;
        this.snapshots = snapshots;
        this.attachmentService = attachmentService;
        // Normalised through trim so that concatenation cannot produce a double slash: " base/ "
        // becomes "base", and null becomes "".
        this.publicBaseUrl = trim(publicBaseUrl);
        this.a4Url = trim(a4Url);
        this.f1Url = trim(f1Url);
        this.p2Url = trim(p2Url);
    }

    /** Viewer entry for an anonymous visitor of the published page. */
    @GetMapping("/{attachmentId}/viewer")
    public ResponseEntity<Object> viewer(@PathVariable UUID pageId,
                                         @PathVariable UUID attachmentId,
                                         @RequestParam(value = "pin", required = false) String pin,
                                         @RequestParam(value = "otp", required = false) String otp,
                                         @RequestParam(value = "ui-lang", required = false) String uiLang,
                                         @RequestParam(value = "sheet", required = false) String sheet) {
        // Throttling is checked before found: a throttled open has found set to false, so
        // reversing the two checks would turn every throttled request into a 404.
        PublicPageAttachments.Opened opened = attachments.open(pageId, attachmentId, pin, otp);
        if (opened.throttled()) return PinThrottleResponse.tooManyAttempts(opened.retryAfterSeconds());
        if (!opened.found()) return notFound();
        // The token is passed as a supplier so viewerEntry issues it only after confirming the
        // format has a viewer; the member route reuses viewerEntry with its own supplier.
        return viewerEntry(pageId, opened.attachment(),
                () -> attachments.publicViewerToken(pageId, attachmentId), uiLang, sheet);
    }

    /** Snapshot PNG behind the same gate as the viewer. */
    @GetMapping("/{attachmentId}/snapshot")
    public ResponseEntity<Object> snapshot(@PathVariable UUID pageId,
                                           @PathVariable UUID attachmentId,
                                           @RequestParam(value = "pin", required = false) String pin,
                                           @RequestParam(value = "otp", required = false) String otp,
                                           @RequestParam(value = "w", required = false) Integer width,
                                           @RequestParam(value = "sheet", required = false) String sheet) {
        PublicPageAttachments.Opened opened = attachments.open(pageId, attachmentId, pin, otp);
        if (opened.throttled()) return PinThrottleResponse.tooManyAttempts(opened.retryAfterSeconds());
        if (!opened.found()) return notFound();
        // Width and sheet are passed to the renderer exactly as received, including null when they
        // are absent.
        return snapshots.render(opened.attachment(), width, sheet);
    }

    /**
     * The viewer entry shared with the member route: the editor address with its WOPISrc and a
     * fresh viewer token, or 404 when the format has no embedded viewer.
     */
    public ResponseEntity<Object> viewerEntry(UUID pageId, Attachment file, Supplier<String> token,
                                              String uiLang, String sheet) {
        String name = PublicAttachmentViewController.fileName(file);
        String ext = PublicAttachmentViewController.extension(name);
        // A blank action means no editor handles the extension, either because the format is not
        // listed in editorAction or because its editor URL is not configured.
        String action = editorAction(ext);
        if (action.isBlank()) return notFound();
        // For example, the WOPISrc is publicBaseUrl followed by
        // "/v1/public/pages/<pageId>/attachments/wopi/files/<fileId>", which checkFileInfo and
        // getFile below answer.
        String wopi = publicBaseUrl + PATH.replace("{pageId}", pageId.toString()) + "/wopi/files/" + file.getId();
        String url = action + "?WOPISrc=" + enc(wopi) + "&view=embed";
        // The interface language is passed on only when it looks like a language tag.
        if (uiLang != null && uiLang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
            url += "&ui-lang=" + enc(uiLang);
        }
        // A sheet name is passed only for xlsx and xlsm, after trimming; for other formats, or
        // when the name is blank, it is ignored.
        if (sheet != null && !sheet.isBlank() && ("xlsx".equals(ext) || "xlsm".equals(ext))) {
            url += "&sheet=" + enc(sheet.trim());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("ext", ext);
        body.put("size", file.getFileSize());
        body.put("editorAction", url);
        // The token is drawn only here, after the 404 paths above, so no token is issued for a
        // format that has no viewer.
        body.put("accessToken", token.get());
        // The expiry is worked out here from VIEWER_TTL in epoch milliseconds rather than read
        // from the token, so it can differ slightly from the second-granular expiry signed into
        // the token.
        body.put("accessTokenTtl", Instant.now().plus(PublicPageAttachments.VIEWER_TTL).toEpochMilli());
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .body(body);
    }

    /* ============================== WOPI (read-only) ============================== */

    @GetMapping("/wopi/files/{attachmentId}")
    public ResponseEntity<Object> checkFileInfo(@PathVariable UUID pageId,
                                                @PathVariable UUID attachmentId,
                                                @RequestParam(value = "access_token", required = false) String token)
            throws Exception {
        // The token is checked again on every WOPI call, so unpublishing the page or removing the
        // member's access stops the viewer at its next request.
        Optional<Attachment> file = attachments.byViewerToken(pageId, attachmentId, token);
        if (file.isEmpty()) return notFound();
        Optional<byte[]> bytes = attachmentService.loadAttachmentContent(attachmentId);
        if (bytes.isEmpty()) return notFound();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("BaseFileName", safeName(PublicAttachmentViewController.fileName(file.get())));
        // The size reported is the length of the bytes actually loaded, so it always matches what
        // getFile returns, regardless of the stored file size.
        body.put("Size", bytes.get().length);
        // A null version is reported as "0", since the body always needs a version string.
        body.put("Version", String.valueOf(file.get().getVersion() == null ? 0L : file.get().getVersion()));
        // The user id is derived from the page alone, so every anonymous visitor of the same page
        // reports the same user.
        body.put("UserId", "page-viewer-" + pageId);
        body.put("UserFriendlyName", "Guest");
        body.put("IsAnonymousUser", true);
        body.put("UserCanWrite", false);
        body.put("ReadOnly", true);
        body.put("UserCanNotWriteRelative", true);
        body.put("SupportsLocks", false);
        body.put("SupportsUpdate", false);
        body.put("SupportsRename", false);
        body.put("DisablePrint", false);
        body.put("DisableExport", false);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    @GetMapping("/wopi/files/{attachmentId}/contents")
    public ResponseEntity<Object> getFile(@PathVariable UUID pageId,
                                          @PathVariable UUID attachmentId,
                                          @RequestParam(value = "access_token", required = false) String token)
            throws Exception {
        // The token is validated before any content is loaded; an invalid token and missing bytes
        // both answer the same 404.
        if (attachments.byViewerToken(pageId, attachmentId, token).isEmpty()) return notFound();
        Optional<byte[]> bytes = attachmentService.loadAttachmentContent(attachmentId);
        if (bytes.isEmpty()) return notFound();
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .cacheControl(CacheControl.noStore())
                .body(bytes.get());
    }

    /** Lock requests are acknowledged without storing anything; every other operation is refused. */
    @PostMapping("/wopi/files/{attachmentId}")
    public ResponseEntity<Object> fileOperation(@PathVariable UUID pageId,
                                                @PathVariable UUID attachmentId,
                                                @RequestParam(value = "access_token", required = false) String token,
                                                @RequestHeader(value = "X-WOPI-Override", required = false) String override) {
        if (attachments.byViewerToken(pageId, attachmentId, token).isEmpty()) return notFound();
        // The override header is compared case-insensitively, with a root-locale upper-casing, so
        // "lock" matches "LOCK"; a missing header becomes "" and falls through to the read-only
        // refusal.
        String op = override == null ? "" : override.trim().toUpperCase(Locale.ROOT);
        return switch (op) {
            case "LOCK", "UNLOCK", "REFRESH_LOCK", "GET_LOCK" -> ResponseEntity.ok().build();
            default -> readOnly();
        };
    }

    @PostMapping("/wopi/files/{attachmentId}/contents")
    public ResponseEntity<Object> putFile(@PathVariable UUID pageId,
                                          @PathVariable UUID attachmentId,
                                          @RequestParam(value = "access_token", required = false) String token) {
        // The token is checked before the refusal, so a caller without a valid token gets the same
        // 404 as every other unresolved request, and only a valid viewer sees the 403.
        if (attachments.byViewerToken(pageId, attachmentId, token).isEmpty()) return notFound();
        return readOnly();
    }

    /** Editor address for a file extension; empty when no embedded editor handles it. */
    private String editorAction(String ext) {
        return switch (ext) {
            // For example, ext "xlsm" with f1Url set to "X" yields "X/wopi/edit"; the extension is
            // matched exactly as the file-name helper returns it.
            case "docx" -> a4Url.isBlank() ? "" : a4Url + "/wopi/edit";
            case "xlsx", "xlsm" -> f1Url.isBlank() ? "" : f1Url + "/wopi/edit";
            case "pptx" -> p2Url.isBlank() ? "" : p2Url + "/hosting/wopi/edit";
            default -> "";
        };
    }

    private static String safeName(String v) {
        // A null or blank name becomes "document", and slashes of either kind are replaced, so
        // "a/b\c.docx" becomes "a_b_c.docx".
        return v == null || v.isBlank() ? "document" : v.replace('/', '_').replace('\\', '_');
    }

    private static String enc(String v) {
        // Used for whole query values such as the WOPISrc, so its slashes and colons are
        // percent-encoded rather than read as part of the editor URL.
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String trim(String v) {
        // Removes surrounding whitespace and any run of trailing slashes: "x//" becomes "x", and
        // null becomes "" so that isBlank checks never meet null.
        return v == null ? "" : v.trim().replaceAll("/+$", "");
    }

    private static ResponseEntity<Object> notFound() {
        // The error body carries no-store like the successful answers, so a 404 is never cached
        // and served after the page is published.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<Object> readOnly() {
        // Refuses writes with a 403; it is reached only after the viewer token has been accepted.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", "ERR_READ_ONLY"));
    }
}
