/*
 * Serves the guest side of a send link, keyed by the link code in the path, and a read-only WOPI
 * host keyed by link id plus viewer token. open() goes through service.open(). viewer() and
 * snapshot() go through service.live() instead, which leaves no open entry in the history. The
 * guest view embeds a viewer map whose editor URL points back at the WOPI endpoints below and
 * whose access token they later check with byViewerToken(). The WOPI side serves file info and
 * bytes, acknowledges lock calls without acting, and answers any write with 403. The unsubscribe
 * pair renders a small self-contained HTML page whose state is chosen from the service's token
 * checks.
 */
package com.eldanix.sendlink;

import com.eldanix.loopmail.OptOutPageTexts;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Публичные точки для гостя, открывшего документ по ссылке-приглашению: страница, просмотр в редакторе
 * через WOPI, снимок, пульс просмотра, скачивание и отписка. Аутентификации нет — доступ по коду ссылки
 * или токену просмотра.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping(PublicSendLinkController.PATH)
@Tag(name = "Send link (guest)", description = "Документ, отправленный с отслеживанием")
public class PublicSendLinkController {

    /**
     * The same prefix is used for request mapping, for the relative URLs in the guest view and
     * inside WOPISrc, so changing it moves all of them together.
     */
    public static final String PATH = "/v1/public/send-links";

    private final SendLinkService service;
    private final SendLinkSnapshots snapshots;

    /** Публичный адрес, из которого собирается WOPISrc. */
    private final String publicBaseUrl;

    /** Адреса редакторов. Пусто — формат не открывается во встроенном просмотре. */
    private final String a4Url;
    private final String f1Url;
    private final String p2Url;

    /**
     * Each URL reads an external-room property and falls back to an older property. The public
     * base URL ends at a local default, and the editor URLs end empty, which disables that format
     * in the viewer.
     */
    public PublicSendLinkController(
            SendLinkService service,
            SendLinkSnapshots snapshots,
            @Value("${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}") String publicBaseUrl,
            @Value("${layers.external-room.a4-url:${layers.fastdoc.url:}}") String a4Url,
            @Value("${layers.external-room.f1-url:${layers.fastsheet.url:}}") String f1Url,
            @Value("${layers.external-room.p2-url:${layers.fastslide.url:}}") String p2Url) {
        this.service = service;
        this.snapshots = snapshots;
        // trim() strips trailing slashes, so a base ending in "//" loses both and the later
        // concatenation with PATH yields exactly one slash.
        this.publicBaseUrl = trim(publicBaseUrl);
        this.a4Url = trim(a4Url);
        this.f1Url = trim(f1Url);
        this.p2Url = trim(p2Url);
    }

    /* ============================ ГОСТЬ ============================ */

    /** Страница гостя. Каждый запрос — открытие и пишется в историю. */
    @GetMapping("/{code}")
    @Operation(summary = "Открыть документ по ссылке (событие opened)")
    public ResponseEntity<Object> open(
            @PathVariable String code,
            @RequestParam(value = "ui-lang", required = false) String uiLang,
            @RequestHeader(value = "User-Agent", required = false) String ua,
            HttpServletRequest request) {
        return SendLinkController.run(() -> {
            // The caller IP comes from ClientIpResolver and the User-Agent may be null; both are
            // handed to service.open() with the code.
            SendLinkService.Opened o = service.open(code, ClientIpResolver.resolve(request), ua);
            // uiLang affects only the editor URL inside the viewer map, not the rest of the guest
            // view.
            return ok(guestView(code, o, uiLang));
        });
    }

    /**
     * Данные для редактора — отдельным запросом. Читает через {@code live()}, а не {@code open()}:
     * открытие здесь не записывается.
     */
    @GetMapping("/{code}/viewer")
    public ResponseEntity<Object> viewer(
            @PathVariable String code,
            @RequestParam(value = "ui-lang", required = false) String uiLang) {
        return SendLinkController.run(() -> {
            // An unsupported extension or a blank editor URL makes viewer() return null, which
            // becomes a 404 with ERR_PREVIEW_UNAVAILABLE.
            SendLinkService.Opened l = service.live(code);
            Map<String, Object> v = viewer(l, uiLang);
            if (v == null) {
                throw new SendLinkService.Rejected(404, "ERR_PREVIEW_UNAVAILABLE");
            }
            return ok(v);
        });
    }

    /** Снимок документа. Ссылка проверяется через {@link SendLinkService#live}, как и для страницы. */
    @GetMapping("/{code}/snapshot")
    public ResponseEntity<Object> snapshot(
            @PathVariable String code,
            @RequestParam(value = "w", required = false) Integer width,
            @RequestParam(value = "sheet", required = false) String sheet) {
        // Width and sheet go to the renderer as given, either of them possibly null; the file id
        // comes from the live link.
        return SendLinkController.run(() -> snapshots.render(service.live(code).file().id(), width, sheet));
    }

    /** Время в документе — пульс просмотра. */
    @PostMapping("/{code}/events")
    @Operation(summary = "Пульс просмотра: {type: viewed|page, seconds, page}")
    public ResponseEntity<Object> events(
            @PathVariable String code,
            @RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "User-Agent", required = false) String ua,
            HttpServletRequest request) {
        return SendLinkController.run(() -> {
            // A missing body is treated as an empty map, so type, seconds and page all reach
            // pulse() as null.
            Map<String, Object> b = body == null ? Map.of() : body;
            Object s = b.get("seconds");
            // Any JSON number is truncated with intValue(), so 14.9 becomes 14, while a string
            // such as "15" gives null.
            Integer seconds = s instanceof Number n ? n.intValue() : null;
            // page accepts any JSON type and is stringified, so a numeric 3 arrives as "3".
            Object page = b.get("page");
            return ok(service.pulse(
                    code,
                    b.get("type") instanceof String t ? t : null,
                    seconds,
                    page == null ? null : page.toString(),
                    ClientIpResolver.resolve(request),
                    ua));
        });
    }

    @GetMapping("/{code}/file")
    @Operation(summary = "Скачать документ (событие downloaded)")
    public ResponseEntity<Object> file(
            @PathVariable String code,
            @RequestHeader(value = "User-Agent", required = false) String ua,
            HttpServletRequest request) {
        return SendLinkController.run(() -> {
            // The IP and User-Agent go to download(), which supplies the bytes and the stored name
            // used below.
            SendLinkService.Download d = service.download(code, ClientIpResolver.resolve(request), ua);
            // The response is a no-store octet stream. With the UTF-8 charset, Spring's
            // ContentDisposition writes non-ASCII names in the encoded filename* form, and a null
            // name falls back to "document".
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .header("X-Robots-Tag", "noindex")
                    .header("X-Content-Type-Options", "nosniff")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header(
                            HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment()
                                    .filename(d.name() == null ? "document" : d.name(), StandardCharsets.UTF_8)
                                    .build()
                                    .toString())
                    .body(d.content());
        });
    }

    /** Страница отписки. GET только показывает форму, отписывает POST. */
    @GetMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribePage(
            @RequestParam(value = "t", required = false) String t,
            @RequestParam(value = "l", required = false) String l,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        // Both the explicit l parameter and the Accept-Language header go to OptOutPageTexts to
        // pick the page language.
        String lang = OptOutPageTexts.lang(l, acceptLanguage);
        // Недействительный токен — 404 без формы.
        if (!service.unsubscribePeek(t)) {
            // State 2 falls into the switch's default branch in page(), which shows the
            // invalid-link text.
            return page(HttpStatus.NOT_FOUND, lang, 2, null, app());
        }
        // Only when peek succeeds is the token placed, trimmed, into the form so that POST can
        // repeat it.
        return page(HttpStatus.OK, lang, 0, t.trim(), app());
    }

    @PostMapping(value = "/unsubscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribe(
            @RequestParam(value = "t", required = false) String t,
            @RequestParam(value = "l", required = false) String l,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        String lang = OptOutPageTexts.lang(l, acceptLanguage);
        // POST performs the opt-out; if it fails, the same 404 invalid page as GET is returned.
        if (!service.unsubscribe(t)) {
            return page(HttpStatus.NOT_FOUND, lang, 2, null, app());
        }
        // The done page carries no token and no form.
        return page(HttpStatus.OK, lang, 1, null, app());
    }

    /** Имя приложения для страницы — из бренда сервиса, по умолчанию «Layers». */
    private String app() {
        // Any RuntimeException from the brand lookup, as well as a null brand, falls back to
        // "Layers" so the page still renders.
        try {
            SendLinkMail.Brand b = service.brand();
            return b == null ? "Layers" : b.name();
        } catch (RuntimeException ignored) {
            return "Layers";
        }
    }

    /** 0 — спросить, 1 — сделано, иначе — ссылка недействительна. */
    private static ResponseEntity<String> page(HttpStatus status, String lang, int state, String t, String app) {
        // The four texts are looked up in a fixed order (ask, button, done, invalid), each with
        // the app name, and indexes 0 to 3 below rely on that order.
        String[] x = {
            OptOutPageTexts.t(lang, "sendlink.ask", app),
            OptOutPageTexts.t(lang, "sendlink.button", app),
            OptOutPageTexts.t(lang, "sendlink.done", app),
            OptOutPageTexts.t(lang, "sendlink.invalid", app),
        };
        // Тексты и имя приложения экранируются перед вставкой в разметку.
        for (int i = 0; i < x.length; i++) x[i] = HtmlUtils.htmlEscape(x[i], "UTF-8");
        String askText = x[0];
        String buttonText = x[1];
        String doneText = x[2];
        String invalidText = x[3];
        // State 0 shows the question and the POST form, state 1 the done text, and any other value
        // the invalid text.
        String body =
                switch (state) {
                    // The token is URL-encoded and then HTML-escaped for the attribute, which is
                    // why "&" is written as "&amp;". The action is a literal path that must stay
                    // equal to PATH + "/unsubscribe".
                    case 0 -> "<p>" + askText + "</p>"
                            + "<form method=\"post\" action=\"/v1/public/send-links/unsubscribe?t="
                            + HtmlUtils.htmlEscape(enc(t)) + "&amp;l=" + lang + "\">"
                            + "<button type=\"submit\">" + buttonText + "</button></form>";
                    case 1 -> "<p>" + doneText + "</p>";
                    default -> "<p>" + invalidText + "</p>";
                };
        // For a language that rtl() reports, the closing quote of lang is written early so the
        // attribute list reads lang="xx" dir="rtl". The title escapes app on its own because app
        // itself is raw.
        String html =
                "<!doctype html><html lang=\"" + lang + (OptOutPageTexts.rtl(lang) ? "\" dir=\"rtl" : "")
                        + "\"><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                        + "<meta name=\"robots\" content=\"noindex\">"
                        + "<title>" + HtmlUtils.htmlEscape(app, "UTF-8") + "</title></head>"
                        + "<body style=\"font-family:system-ui,sans-serif;max-width:32rem;margin:3rem auto;padding:0 1rem\">"
                        + body
                        + "</body></html>";
        // Each page is no-store, noindex and UTF-8 HTML, and carries the restrictive CSP below.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy", CSP)
                .header("X-Robots-Tag", "noindex")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }

    /**
     * Scripts, images and fonts fall under default-src 'none'. Inline styles stay allowed because
     * the body uses a style attribute. form-action 'self' lets the unsubscribe form post back to
     * this origin, and frame-ancestors 'none' forbids embedding the page.
     */
    private static final String CSP = "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; "
            + "frame-ancestors 'none'; base-uri 'none'";

    /* ============================== WOPI ============================== */

    /** CheckFileInfo: документ только для чтения, гость анонимен. */
    @GetMapping("/wopi/files/{linkId}")
    public ResponseEntity<Object> checkFileInfo(
            @PathVariable UUID linkId,
            @RequestParam(value = "access_token", required = false) String token) {
        // An unknown link id and a wrong or missing token both give the same 404 as missing
        // content.
        Optional<SendLinkService.Opened> o = service.byViewerToken(linkId, token);
        if (o.isEmpty()) return notFound();
        // The whole content is loaded here only to report its length as Size.
        Optional<byte[]> bytes = service.content(o.get().file().id());
        if (bytes.isEmpty()) return notFound();
        SendLinkStore.Link l = o.get().link();

        Map<String, Object> body = new LinkedHashMap<>();
        // Slashes and backslashes become underscores, so "a/b\c.docx" is sent as "a_b_c.docx"; a
        // blank name becomes "document".
        body.put("BaseFileName", safeName(o.get().file().name()));
        body.put("Size", bytes.get().length);
        // The version is always "0" because the document is never written through this host.
        body.put("Version", "0");
        body.put("OwnerId", "layers-send-link");
        // The user id is built from the link id, so each link appears to the editor as its own
        // anonymous user.
        body.put("UserId", "send-link-" + l.id());
        body.put("UserFriendlyName", l.recipientName() == null ? "Guest" : l.recipientName());
        // These flags match fileOperation() and putFile(), which refuse every write with 403.
        body.put("IsAnonymousUser", true);
        body.put("UserCanWrite", false);
        body.put("ReadOnly", true);
        body.put("UserCanNotWriteRelative", true);
        body.put("SupportsLocks", false);
        body.put("SupportsUpdate", false);
        body.put("SupportsRename", false);
        // Printing and export stay enabled for the guest inside the editor.
        body.put("DisablePrint", false);
        body.put("DisableExport", false);
        body.put("LicenseCheckForEditIsEnabled", false);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    @GetMapping("/wopi/files/{linkId}/contents")
    public ResponseEntity<Object> getFile(
            @PathVariable UUID linkId, @RequestParam(value = "access_token", required = false) String token) {
        // The same token check as CheckFileInfo, followed by the raw bytes with no-store.
        Optional<SendLinkService.Opened> o = service.byViewerToken(linkId, token);
        if (o.isEmpty()) return notFound();
        Optional<byte[]> bytes = service.content(o.get().file().id());
        if (bytes.isEmpty()) return notFound();
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .cacheControl(CacheControl.noStore())
                .body(bytes.get());
    }

    @PostMapping("/wopi/files/{linkId}")
    public ResponseEntity<Object> fileOperation(
            @PathVariable UUID linkId,
            @RequestParam(value = "access_token", required = false) String token,
            @RequestHeader(value = "X-WOPI-Override", required = false) String override) {
        // The token is checked before the override header, so a bad token gets 404 whatever
        // operation is requested.
        if (service.byViewerToken(linkId, token).isEmpty()) return notFound();
        // A missing header becomes "" and falls to the 403 branch; matching ignores case, so
        // "lock" acts as LOCK and returns an empty 200.
        String op = override == null ? "" : override.trim().toUpperCase(Locale.ROOT);
        return switch (op) {
            // Блокировки подтверждаются без действия, всё остальное — запрет записи.
            case "LOCK", "UNLOCK", "REFRESH_LOCK", "GET_LOCK" -> ResponseEntity.ok().build();
            default -> readOnly();
        };
    }

    @PostMapping("/wopi/files/{linkId}/contents")
    public ResponseEntity<Object> putFile(
            @PathVariable UUID linkId, @RequestParam(value = "access_token", required = false) String token) {
        // Any content upload with a valid token is refused as read-only.
        if (service.byViewerToken(linkId, token).isEmpty()) return notFound();
        return readOnly();
    }

    /* ============================ ПРЕДСТАВЛЕНИЕ ============================ */

    private Map<String, Object> guestView(String code, SendLinkService.Opened o, String uiLang) {
        // Builds the guest JSON from the opened link. A null file name is shown as "document", and
        // its extension is taken from that fallback.
        SendLinkStore.Link l = o.link();
        String name = o.file().name() == null ? "document" : o.file().name();
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("name", name);
        document.put("ext", ext(name));
        document.put("size", o.file().size());

        Map<String, Object> recipient = new LinkedHashMap<>();
        recipient.put("name", l.recipientName());
        recipient.put("email", l.recipientEmail());

        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("name", l.senderName());
        sender.put("organization", l.senderOrganization());

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("document", document);
        out.put("recipient", recipient);
        out.put("sender", sender);
        out.put("message", l.message());
        out.put("lang", l.lang());
        out.put("notice", "tracking");
        // The viewer entry is null when the format cannot open in an editor, and the page is still
        // returned.
        out.put("viewer", viewer(o, uiLang));
        // These URLs are relative and insert the code as received, unencoded.
        out.put("snapshotUrl", PATH + "/" + code + "/snapshot");
        out.put("fileUrl", PATH + "/" + code + "/file");
        out.put("eventsUrl", PATH + "/" + code + "/events");
        out.put("status", l.status());
        out.put("kind", l.kind());
        out.put("expiresAt", l.expiresAt());
        // A fixed 15-second hint for how often the page should post to eventsUrl.
        out.put("pulseSeconds", 15);
        return out;
    }

    /** null — формат не открывается в редакторе. */
    private Map<String, Object> viewer(SendLinkService.Opened o, String uiLang) {
        String action = editorAction(o.file().name());
        if (action.isBlank()) return null;
        // Адрес WOPI-файла передаётся редактору параметром WOPISrc.
        String global = publicBaseUrl + PATH + "/wopi/files/" + o.link().id();
        String url = action + "?WOPISrc=" + enc(global) + "&view=embed";
        // Язык интерфейса редактора — только если похож на тег языка.
        if (uiLang != null && uiLang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
            url = url + "&ui-lang=" + enc(uiLang);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("editorAction", url);
        // The token comes from the link, while the expiry is computed here as now plus VIEWER_TTL,
        // in epoch milliseconds.
        v.put("accessToken", service.viewerToken(o.link()));
        v.put("accessTokenTtl", Instant.now().plus(SendLinkService.VIEWER_TTL).toEpochMilli());
        return v;
    }

    /** Адрес редактора для данного файла. Пусто — формат не поддержан. */
    String editorAction(String fileName) {
        // Only docx, xlsx/xlsm and pptx map to an editor, each needing its own configured base
        // URL. pptx uses a different hosting path, and "doc" or "pdf" give "".
        return switch (ext(fileName)) {
            case "docx" -> a4Url.isBlank() ? "" : a4Url + "/wopi/edit";
            case "xlsx", "xlsm" -> f1Url.isBlank() ? "" : f1Url + "/wopi/edit";
            case "pptx" -> p2Url.isBlank() ? "" : p2Url + "/hosting/wopi/edit";
            default -> "";
        };
    }

    private static String ext(String fileName) {
        // Only the part after the last dot counts: "report.final.DOCX" gives "docx", while
        // "archive." and a name without a dot give "".
        String n = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.ROOT);
        return n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
    }

    private static String safeName(String v) {
        return v == null || v.isBlank() ? "document" : v.replace('/', '_').replace('\\', '_');
    }

    /**
     * The shared success wrapper that marks guest JSON as no-store and noindex.
     */
    private static ResponseEntity<Object> ok(Object body) {
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .body(body);
    }

    /**
     * The single 404 shape used by every WOPI endpoint, whether the token or the content is what
     * failed.
     */
    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", "ERR_SEND_LINK_NOT_FOUND"));
    }

    private static ResponseEntity<Object> readOnly() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", "ERR_READ_ONLY"));
    }

    private static String enc(String v) {
        // Uses form encoding, so spaces become "+".
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String trim(String v) {
        // A null setting becomes "" so the isBlank() checks in editorAction() treat it as
        // unconfigured.
        return v == null ? "" : v.trim().replaceAll("/+$", "");
    }
}
