/*
 * Exposes the external room REST API and translates JSON bodies, path variables and headers into
 * calls on ExternalRoomService. Owner endpoints identify the caller from the authenticated user
 * id, and public endpoints pass an invitation token or the X-External-Room-Session value. Every
 * handler body runs inside run(), which turns RoomException, IllegalArgumentException and any
 * other exception into an ApiErrorResponse with a matching status. Rooms go out as ordered maps
 * built by roomDto, and withFormat adds format fields to some of them. The optional
 * ExternalRoomLoop field drives owner notice settings, the partner code and the HTML opt-out page,
 * and every use checks it for null first.
 */
package com.eldanix.externalroom;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/** External Room API: owner endpoints require authentication; public endpoints are bound to an invitation token or guest session. */
@RestController
@RequestMapping("/v1/external-rooms")
public class ExternalRoomController {

    private final ExternalRoomService service;
    /**
     * Base for invitation links and the WOPI source URL. It is stored as configured; guestRoom
     * strips trailing slashes itself before appending a path.
     */
    private final String publicBaseUrl;
    /**
     * Editor base URLs, taken from the a4-url, f1-url and p2-url properties without trailing
     * slashes. An empty value means no guest editor is offered for that format.
     */
    private final String docxUrl;
    private final String xlsxUrl;
    private final String pptxUrl;
    /**
     * Defaults to true. Only create and resendInvitation check it, through requireEnabled.
     */
    private final boolean enabled;
    /**
     * Injected by setter with required=false, so it stays null when no such bean exists.
     */
    private ExternalRoomLoop loop;

    /**
     * The public base URL property falls back to the general public URL property and then to a
     * built-in default. The editor URLs default to empty strings.
     */
    public ExternalRoomController(
            ExternalRoomService service,
            @Value("${layers.external-room.enabled:true}") boolean enabled,
            @Value("${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}") String publicBaseUrl,
            @Value("${layers.external-room.a4-url:}") String a4Url,
            @Value("${layers.external-room.f1-url:}") String f1Url,
            @Value("${layers.external-room.p2-url:}") String p2Url) {
        this.service = service;
        this.publicBaseUrl = publicBaseUrl;
        this.docxUrl = trimSlash(a4Url);
        this.xlsxUrl = trimSlash(f1Url);
        this.pptxUrl = trimSlash(p2Url);
        this.enabled = enabled;
    }

    /** Заметки — необязательная зависимость. */
    @Autowired(required = false)
    void setLoop(ExternalRoomLoop loop) {
        this.loop = loop;
    }

    /**
     * Null becomes "" and the value is trimmed before trailing slashes are removed, so " abc// "
     * becomes "abc". That lets guestEditorAction append "/wopi/edit" without doubled slashes.
     */
    private static String trimSlash(String value) {
        return value == null ? "" : value.trim().replaceAll("/+$", "");
    }

    /**
     * Creates a room for the authenticated owner. A missing or blank required field, an unparsable
     * attachmentId, or a permission name that is not a Permission constant all raise
     * IllegalArgumentException, which run() reports as 400 ERR_BAD_REQUEST.
     */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> create(@RequestBody Map<String, Object> body,
                                         @CurrentUser UserPrincipal user,
                                         @RequestHeader(value = "User-Agent", required = false) String ua) {
        return run(() -> {
            requireEnabled();
            // Arguments are read from the body in declaration order, so the first invalid field is
            // the one named in the error message. The message is optional and passed untrimmed.
            var made = service.create(
                    uuid(body, "attachmentId"),
                    user.getId(),
                    string(body, "ownerOrganization"),
                    string(body, "guestEmail"),
                    string(body, "guestOrganization"),
                    ExternalRoom.Permission.valueOf(string(body, "permission")),
                    instant(body, "expiresAt"),
                    publicBaseUrl,
                    optionalString(body, "message"),
                    true,
                    ua);
            // A new room has no history to show, so an empty event list is passed instead of
            // querying the service.
            var out = withFormat(roomDto(made.room(), List.of()), made.room());
            out.put("invitationUrl", made.invitationUrl());
            out.put("invitationMail", made.invitationMail());
            return ResponseEntity.status(HttpStatus.CREATED).body(out);
        });
    }

    /** Повторная отправка приглашения. */
    @PostMapping("/{roomId}/invitation")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> resendInvitation(@PathVariable("roomId") UUID roomId,
                                                   @CurrentUser UserPrincipal user) {
        return run(() -> {
            requireEnabled();
            // Unlike create, this reply includes the room's audit history but carries no format
            // fields.
            var made = service.resendInvitation(roomId, user.getId(), publicBaseUrl);
            Map<String, Object> out = roomDto(made.room(), service.history(made.room()));
            out.put("invitationUrl", made.invitationUrl());
            out.put("invitationMail", made.invitationMail());
            return ResponseEntity.ok(out);
        });
    }

    /** Отказ, если внешние комнаты на узле выключены. */
    private void requireEnabled() {
        // Reported as 404 rather than 403, so a node with rooms off looks the same as an unknown
        // route.
        if (!enabled) {
            throw new ExternalRoomService.RoomException(HttpStatus.NOT_FOUND,
                    "ERR_EXTERNAL_ROOM_DISABLED", "Внешние комнаты на узле выключены");
        }
    }

    /**
     * Returns the owner's view of the room with its history and format. When ExternalRoomLoop is
     * present it also adds the current room-level and account-level notice flags.
     */
    @GetMapping("/{roomId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerRoom(@PathVariable("roomId") UUID roomId,
                                            @CurrentUser UserPrincipal user) {
        return run(() -> {
            var room = service.ownerRoom(roomId, user.getId());
            var out = withFormat(roomDto(room, service.history(room)), room);
            if (loop != null) {
                var notices = loop.notices(roomId, user.getId());
                out.put("ownerNotices", Map.of("room", notices.room(), "account", notices.account()));
            }
            return ResponseEntity.ok(out);
        });
    }

    /** Настройка писем владельцу: по комнате и на весь аккаунт. */
    @PutMapping("/{roomId}/notices")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> setNotices(@PathVariable("roomId") UUID roomId,
                                             @RequestBody Map<String, Object> body,
                                             @CurrentUser UserPrincipal user) {
        // Settings change only for keys present in the body. The reply is always the state re-read
        // from the loop after the update.
        return run(() -> {
            // The result is discarded. This runs before any change, so a failure to load the room
            // as this owner stops the update.
            service.ownerRoom(roomId, user.getId());
            if (loop == null) {
                throw new ExternalRoomService.RoomException(HttpStatus.NOT_FOUND,
                        "ERR_EXTERNAL_ROOM_NOTICES", "Письма владельцу на узле выключены");
            }
            if (body.containsKey("room")) {
                // bool() gives true only for a JSON true or the text "true" in any letter case;
                // any other value turns the setting off.
                loop.setRoomNotices(roomId, bool(body, "room"));
            }
            if (body.containsKey("account")) {
                loop.setOwnerNotices(user.getId(), bool(body, "account"));
            }
            var notices = loop.notices(roomId, user.getId());
            return ResponseEntity.ok(Map.of("room", notices.room(), "account", notices.account()));
        });
    }

    // --- Отключение писем владельцу по ссылке из письма. ----
    // GET только рисует страницу; отключает — POST по кнопке. Ответ no-store и без индексации.

    @GetMapping(value = "/public/owner-notices/off", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> ownerNoticesOffPage(@RequestParam(value = "t", required = false) String t,
                                                      @RequestHeader(value = "Accept-Language", required = false)
                                                      String acceptLanguage) {
        // Renders a confirmation page only; the opt-out itself happens on the POST. A missing loop
        // and an unresolvable token produce the same 404 page.
        String lang = ExternalRoomLoop.lang(acceptLanguage);
        if (loop == null || loop.ownerFromOffToken(t).isEmpty()) {
            return offPage(HttpStatus.NOT_FOUND, lang, OFF_INVALID, null);
        }
        // The token is trimmed before it goes into the form action, so the POST receives the
        // trimmed value.
        return offPage(HttpStatus.OK, lang, OFF_CONFIRM, t.trim());
    }

    @PostMapping(value = "/public/owner-notices/off", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> ownerNoticesOff(@RequestParam(value = "t", required = false) String t,
                                                  @RequestHeader(value = "Accept-Language", required = false)
                                                  String acceptLanguage) {
        String lang = ExternalRoomLoop.lang(acceptLanguage);
        // Resolves the token again instead of trusting the GET step, so a POST sent without first
        // loading the page is checked the same way.
        Optional<UUID> owner = loop == null ? Optional.empty() : loop.ownerFromOffToken(t);
        if (owner.isEmpty()) {
            return offPage(HttpStatus.NOT_FOUND, lang, OFF_INVALID, null);
        }
        // Turns notices off for the whole owner account, not for a single room.
        loop.setOwnerNotices(owner.get(), false);
        return offPage(HttpStatus.OK, lang, OFF_SAVED, null);
    }

    /**
     * Page states. They pick which OFF_TEXTS entries offPage shows.
     */
    private static final int OFF_CONFIRM = 0;
    private static final int OFF_SAVED = 1;
    private static final int OFF_INVALID = 2;

    /**
     * Each array is laid out as question, button label, done message and invalid-link message,
     * matching indexes 0 to 3 in offPage.
     */
    private static final Map<String, String[]> OFF_TEXTS = Map.of(
            "ru", new String[]{
                    "Не присылать письма о том, что гость открыл вашу комнату?",
                    "Не присылать",
                    "Готово. Включить снова можно на странице любой своей комнаты.",
                    "Ссылка недействительна."},
            "es", new String[]{
                    "¿Dejar de recibir correos cuando un invitado abre su sala?",
                    "No enviar más",
                    "Listo. Puede volver a activarlos en la página de cualquiera de sus salas.",
                    "El enlace no es válido."},
            "en", new String[]{
                    "Stop emails telling you that a guest opened your room?",
                    "Stop these emails",
                    "Done. You can turn them back on from the page of any of your rooms.",
                    "This link is not valid."});

    /**
     * Builds a complete minimal HTML page. The t argument is read only for OFF_CONFIRM, and null
     * is passed for the other states.
     */
    private static ResponseEntity<String> offPage(HttpStatus status, String lang, int state, String t) {
        // Any language code without an entry, such as "de", falls back to the English texts.
        String[] x = OFF_TEXTS.getOrDefault(lang, OFF_TEXTS.get("en"));
        String body = switch (state) {
            // The token is URL-encoded for the query string and then HTML-escaped for the
            // attribute, so a "+" becomes "%2B" and any "&" produced becomes "&amp;".
            case OFF_CONFIRM -> "<p>" + x[0] + "</p>"
                    + "<form method=\"post\" action=\"/v1/external-rooms/public/owner-notices/off?t="
                    + HtmlUtils.htmlEscape(enc(t)) + "\"><button type=\"submit\">" + x[1] + "</button></form>";
            case OFF_SAVED -> "<p>" + x[2] + "</p>";
            // Any state other than the two named ones shows the invalid-link text.
            default -> "<p>" + x[3] + "</p>";
        };
        String html = "<!doctype html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\"><title>Layers</title></head>"
                + "<body style=\"font-family:system-ui,sans-serif;max-width:32rem;margin:3rem auto;padding:0 1rem\">"
                + body + "</body></html>";
        // Sent with no-store and noindex headers. The CSP allows only inline styles, which the
        // body style attribute needs, and form posts back to the same origin.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy",
                        "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'")
                .header("X-Robots-Tag", "noindex")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }

    /**
     * Exchanges an invitation token and the "code" field for a guest session. The reply holds the
     * room id and the session string that later requests send in X-External-Room-Session.
     */
    @PostMapping("/public/invitations/{token}/exchange")
    public ResponseEntity<Object> exchange(@PathVariable("token") String token,
                                           @RequestBody Map<String, Object> body,
                                           @RequestHeader(value = "User-Agent", required = false) String ua) {
        return run(() -> {
            // "code" is required and trimmed. "browser" is optional and may be null.
            var entered = service.exchangeInvitation(token, string(body, "code"), ua,
                    optionalString(body, "browser"));
            return ResponseEntity.ok(Map.of("roomId", entered.roomId(), "session", entered.session()));
        });
    }

    /** Вход гостя по ссылке без кода; из другого браузера — отказ. */
    @PostMapping("/public/invitations/{token}/open")
    public ResponseEntity<Object> open(@PathVariable("token") String token,
                                       @RequestBody Map<String, Object> body,
                                       @RequestHeader(value = "User-Agent", required = false) String ua) {
        // Unlike exchange, "browser" is required here through string(), so leaving it out gives a
        // 400.
        return run(() -> {
            var opened = service.openByLink(token, string(body, "browser"), ua);
            // This 403 body is built by hand instead of through run(), so it can carry the
            // invitation's guest email and organization alongside the code.
            if (opened.otherBrowser()) {
                // 403 с отдельным кодом отказа и данными приглашения.
                var out = new java.util.LinkedHashMap<String, Object>();
                out.put("success", false);
                out.put("code", "ERR_EXTERNAL_ROOM_OTHER_BROWSER");
                out.put("message", "Ссылка открыта в другом браузере");
                out.put("guestEmail", opened.guestEmail());
                out.put("guestOrganization", opened.guestOrganization());
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(out);
            }
            return ResponseEntity.ok(Map.of("roomId", opened.entered().roomId(),
                    "session", opened.entered().session()));
        });
    }

    /** Новый одноразовый код по ссылке приглашения — открытый запрос, без секрета. */
    @PostMapping("/public/invitations/{token}/code")
    public ResponseEntity<Object> requestNewCode(@PathVariable("token") String token) {
        // Answers 202 with sent=true once the service call returns normally.
        return run(() -> {
            service.requestNewCode(token, publicBaseUrl);
            return ResponseEntity.accepted().body(Map.of("sent", true));
        });
    }

    /**
     * The guest view adds owner name and partner reference only when the service or loop supplies
     * them. Editor links are added only when an editor URL is configured for the file format and
     * the room permission is TRACKED_EDIT.
     */
    @GetMapping("/public/{roomId}")
    public ResponseEntity<Object> guestRoom(@PathVariable("roomId") UUID roomId,
                                            @RequestHeader("X-External-Room-Session") String session,
                                            @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage) {
        return run(() -> {
            var room = service.guestRoom(roomId, session);
            var out = withFormat(roomDto(room, service.history(room)), room);
            service.ownerName(room).ifPresent(name -> out.put("ownerName", name));
            if (loop != null) {
                loop.ownerPartnerCode(room.getOwnerUserId()).ifPresent(code -> out.put("partnerRef", code));
            }
            // An unknown format and an unconfigured editor both yield "", which skips the editor
            // block below.
            String action = service.formatOf(room).map(this::guestEditorAction).orElse("");
            if (!action.isBlank() && room.getPermission() == ExternalRoom.Permission.TRACKED_EDIT) {
                // The same UUID fills both the room and file positions. The WOPI handlers below
                // rely on this and reject a fileId that differs.
                String wopi = publicBaseUrl.replaceAll("/+$", "") + "/v1/external-rooms/public/" + roomId
                        + "/wopi/files/" + roomId;
                // Язык интерфейса редактора — по языку браузера гостя.
                String lang = "&ui-lang=" + enc(service.guestEditorLanguage(acceptLanguage));
                // editorAction omits the session, while editorUrl adds it as access_token. Both
                // share the encoded WOPISrc and the ui-lang parameter.
                out.put("editorAction", action + "?WOPISrc=" + enc(wopi) + lang);
                out.put("editorUrl", action + "?WOPISrc=" + enc(wopi)
                        + "&access_token=" + enc(session) + lang);
            }
            return ResponseEntity.ok(out);
        });
    }

    /**
     * Returns the WOPI file info for the room, keyed by the session passed as access_token. The
     * UUID comparison throws IllegalArgumentException("fileId"), which run() turns into 400.
     */
    @GetMapping("/public/{roomId}/wopi/files/{fileId}")
    public ResponseEntity<Object> guestWopiInfo(@PathVariable("roomId") UUID roomId,
                                                @PathVariable("fileId") UUID fileId,
                                                @RequestParam("access_token") String session) {
        return run(() -> {
            if (!roomId.equals(fileId)) {
                throw new IllegalArgumentException("fileId");
            }
            return ResponseEntity.ok(service.guestWopiInfo(roomId, session));
        });
    }

    @GetMapping("/public/{roomId}/wopi/files/{fileId}/contents")
    public ResponseEntity<Object> guestWopiContents(@PathVariable("roomId") UUID roomId,
                                                    @PathVariable("fileId") UUID fileId,
                                                    @RequestParam("access_token") String session) {
        return run(() -> {
            if (!roomId.equals(fileId)) {
                throw new IllegalArgumentException("fileId");
            }
            // Serves the same bytes and media type as the guestDocument endpoint, but
            // authenticated through the query parameter.
            var file = service.documentForGuest(roomId, session);
            return download(file, MediaType.parseMediaType(file.mediaType()));
        });
    }

    /**
     * Acknowledges WOPI POST calls with an empty 200 once guestRoom accepts the session. Nothing
     * is stored here.
     */
    @PostMapping("/public/{roomId}/wopi/files/{fileId}")
    public ResponseEntity<Object> guestWopiLock(@PathVariable("roomId") UUID roomId,
                                                @PathVariable("fileId") UUID fileId,
                                                @RequestParam("access_token") String session) {
        return run(() -> {
            if (!roomId.equals(fileId)) {
                throw new IllegalArgumentException("fileId");
            }
            service.guestRoom(roomId, session);
            return ResponseEntity.ok().build();
        });
    }

    @PostMapping("/public/{roomId}/wopi/files/{fileId}/contents")
    public ResponseEntity<Object> guestWopiPutFile(@PathVariable("roomId") UUID roomId,
                                                   @PathVariable("fileId") UUID fileId,
                                                   @RequestParam("access_token") String session,
                                                   @RequestBody byte[] body) {
        return run(() -> {
            if (!roomId.equals(fileId)) {
                throw new IllegalArgumentException("fileId");
            }
            // Edits saved through the editor are always recorded as tracked changes.
            service.saveGuestDocument(roomId, session, body, true);
            // The reported LastModifiedTime is the server clock when the save returns, not a
            // stored value.
            return ResponseEntity.ok(Map.of("LastModifiedTime", java.time.Instant.now().toString()));
        });
    }

    @GetMapping("/public/{roomId}/document")
    public ResponseEntity<Object> guestDocument(@PathVariable("roomId") UUID roomId,
                                                @RequestHeader("X-External-Room-Session") String session) {
        return run(() -> {
            var file = service.documentForGuest(roomId, session);
            return download(file, MediaType.parseMediaType(file.mediaType()));
        });
    }

    /** Текст вложения для чтения в комнате: имя, html и признак правок. */
    @GetMapping("/public/{roomId}/reading")
    public ResponseEntity<Object> guestReading(@PathVariable("roomId") UUID roomId,
                                               @RequestHeader("X-External-Room-Session") String session) {
        // Map.of rejects null values, so a null name, html or revisions value ends up as a 500
        // through run().
        return run(() -> {
            var reading = service.readingForGuest(roomId, session);
            return ResponseEntity.ok(Map.of(
                    "name", reading.name(),
                    "html", reading.html(),
                    "revisions", reading.revisions()));
        });
    }

    /**
     * Takes raw octet-stream bytes. The tracked flag comes from a header and defaults to false
     * when the header is absent.
     */
    @PutMapping(value = "/public/{roomId}/document", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<Object> saveGuestDocument(@PathVariable("roomId") UUID roomId,
                                                    @RequestHeader("X-External-Room-Session") String session,
                                                    @RequestHeader(value = "X-External-Room-Tracked-Changes",
                                                            defaultValue = "false") boolean tracked,
                                                    @RequestBody byte[] body) {
        return run(() -> {
            service.saveGuestDocument(roomId, session, body, tracked);
            return ResponseEntity.ok(Map.of("saved", true));
        });
    }

    @PostMapping("/{roomId}/comments")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerComment(@PathVariable("roomId") UUID roomId,
                                               @RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal user) {
        return run(() -> {
            // The owner call passes the user id and a null session. The guest variant below does
            // the reverse, and the service tells the two sides apart by the Side value.
            service.comment(roomId, ExternalRoom.Side.OWNER, user.getId(), null, string(body, "text"));
            return ResponseEntity.ok(Map.of("saved", true));
        });
    }

    @PostMapping("/public/{roomId}/comments")
    public ResponseEntity<Object> guestComment(@PathVariable("roomId") UUID roomId,
                                               @RequestHeader("X-External-Room-Session") String session,
                                               @RequestBody Map<String, Object> body) {
        return run(() -> {
            service.comment(roomId, ExternalRoom.Side.GUEST, null, session, string(body, "text"));
            return ResponseEntity.ok(Map.of("saved", true));
        });
    }

    @PostMapping("/{roomId}/turn")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerPassTurn(@PathVariable("roomId") UUID roomId,
                                                @CurrentUser UserPrincipal user) {
        // Answers with the updated room and no history.
        return run(() -> ResponseEntity.ok(roomDto(
                service.passTurn(roomId, ExternalRoom.Side.OWNER, user.getId(), null), List.of())));
    }

    @PostMapping("/public/{roomId}/turn")
    public ResponseEntity<Object> guestPassTurn(@PathVariable("roomId") UUID roomId,
                                                @RequestHeader("X-External-Room-Session") String session) {
        return run(() -> ResponseEntity.ok(roomDto(
                service.passTurn(roomId, ExternalRoom.Side.GUEST, null, session), List.of())));
    }

    @PostMapping("/{roomId}/review")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerReview(@PathVariable("roomId") UUID roomId,
                                              @RequestBody Map<String, Object> body,
                                              @CurrentUser UserPrincipal user) {
        return run(() -> {
            // "accepted" defaults to false when absent. "detail" is optional and passed untrimmed.
            service.review(roomId, ExternalRoom.Side.OWNER, user.getId(), null,
                    bool(body, "accepted"), optionalString(body, "detail"));
            return ResponseEntity.ok(Map.of("saved", true));
        });
    }

    @PostMapping("/public/{roomId}/review")
    public ResponseEntity<Object> guestReview(@PathVariable("roomId") UUID roomId,
                                              @RequestHeader("X-External-Room-Session") String session,
                                              @RequestBody Map<String, Object> body) {
        return run(() -> {
            service.review(roomId, ExternalRoom.Side.GUEST, null, session,
                    bool(body, "accepted"), optionalString(body, "detail"));
            return ResponseEntity.ok(Map.of("saved", true));
        });
    }

    @PostMapping("/{roomId}/agree")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerAgree(@PathVariable("roomId") UUID roomId,
                                             @CurrentUser UserPrincipal user) {
        // Each side agrees separately, and the reply shows both ownerAgreed and guestAgreed.
        return run(() -> ResponseEntity.ok(roomDto(
                service.agree(roomId, ExternalRoom.Side.OWNER, user.getId(), null), List.of())));
    }

    @PostMapping("/public/{roomId}/agree")
    public ResponseEntity<Object> guestAgree(@PathVariable("roomId") UUID roomId,
                                             @RequestHeader("X-External-Room-Session") String session) {
        return run(() -> ResponseEntity.ok(roomDto(
                service.agree(roomId, ExternalRoom.Side.GUEST, null, session), List.of())));
    }

    @PostMapping("/{roomId}/freeze")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> freeze(@PathVariable("roomId") UUID roomId,
                                         @CurrentUser UserPrincipal user) {
        // Only the owner can freeze, and there is no public variant.
        return run(() -> ResponseEntity.ok(roomDto(service.freeze(roomId, user.getId()), List.of())));
    }

    @PostMapping(value = "/{roomId}/signature",
            consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerSignature(@PathVariable("roomId") UUID roomId,
                                                 @RequestBody byte[] signature,
                                                 @CurrentUser UserPrincipal user) {
        // The signature is the raw request body as bytes.
        return run(() -> ResponseEntity.ok(roomDto(
                service.addSignature(roomId, ExternalRoom.Side.OWNER, user.getId(), null, signature),
                List.of())));
    }

    @PostMapping(value = "/public/{roomId}/signature",
            consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<Object> guestSignature(@PathVariable("roomId") UUID roomId,
                                                 @RequestHeader("X-External-Room-Session") String session,
                                                 @RequestBody byte[] signature) {
        return run(() -> ResponseEntity.ok(roomDto(
                service.addSignature(roomId, ExternalRoom.Side.GUEST, null, session, signature),
                List.of())));
    }

    @PostMapping("/{roomId}/sign")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerSign(@PathVariable("roomId") UUID roomId,
                                            @CurrentUser UserPrincipal user) {
        return run(() -> ResponseEntity.ok(roomDto(
                service.signFrozen(roomId, ExternalRoom.Side.OWNER, user.getId(), null), List.of())));
    }

    @PostMapping("/public/{roomId}/sign-code")
    public ResponseEntity<Object> guestSignCode(@PathVariable("roomId") UUID roomId,
                                                @RequestHeader("X-External-Room-Session") String session) {
        // Answers 202 with whatever destination the service reports in sentTo.
        return run(() -> ResponseEntity.accepted().body(
                Map.of("sentTo", service.requestSignCode(roomId, session))));
    }

    @PostMapping("/public/{roomId}/sign")
    public ResponseEntity<Object> guestSign(@PathVariable("roomId") UUID roomId,
                                            @RequestHeader("X-External-Room-Session") String session,
                                            @RequestBody(required = false) Map<String, Object> body) {
        // The body is optional. With no body the code is null, and the owner endpoint calls the
        // same method without a code argument.
        return run(() -> ResponseEntity.ok(roomDto(
                service.signFrozen(roomId, ExternalRoom.Side.GUEST, null, session,
                        body == null ? null : optionalString(body, "code")), List.of())));
    }

    @GetMapping("/{roomId}/package")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerPackage(@PathVariable("roomId") UUID roomId,
                                               @CurrentUser UserPrincipal user) {
        // Package downloads always use application/octet-stream, whatever the file inside.
        return run(() -> download(service.finalPackage(roomId, ExternalRoom.Side.OWNER, user.getId(), null),
                MediaType.APPLICATION_OCTET_STREAM));
    }

    @GetMapping("/{roomId}/frozen-package")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> ownerFrozenPackage(@PathVariable("roomId") UUID roomId,
                                                     @CurrentUser UserPrincipal user) {
        return run(() -> download(service.frozenPackage(roomId, ExternalRoom.Side.OWNER, user.getId(), null),
                MediaType.APPLICATION_OCTET_STREAM));
    }

    @GetMapping("/public/{roomId}/package")
    public ResponseEntity<Object> guestPackage(@PathVariable("roomId") UUID roomId,
                                               @RequestHeader("X-External-Room-Session") String session) {
        return run(() -> download(service.finalPackage(roomId, ExternalRoom.Side.GUEST, null, session),
                MediaType.APPLICATION_OCTET_STREAM));
    }

    @GetMapping("/public/{roomId}/frozen-package")
    public ResponseEntity<Object> guestFrozenPackage(@PathVariable("roomId") UUID roomId,
                                                     @RequestHeader("X-External-Room-Session") String session) {
        return run(() -> download(service.frozenPackage(roomId, ExternalRoom.Side.GUEST, null, session),
                MediaType.APPLICATION_OCTET_STREAM));
    }

    @PostMapping("/{roomId}/revoke")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> revoke(@PathVariable("roomId") UUID roomId,
                                         @CurrentUser UserPrincipal user) {
        return run(() -> {
            // revoke and close share one service call and differ only in the boolean flag and the
            // reply key.
            service.close(roomId, user.getId(), true);
            return ResponseEntity.ok(Map.of("revoked", true));
        });
    }

    @PostMapping("/{roomId}/close")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> close(@PathVariable("roomId") UUID roomId,
                                        @CurrentUser UserPrincipal user) {
        return run(() -> {
            service.close(roomId, user.getId(), false);
            return ResponseEntity.ok(Map.of("closed", true));
        });
    }

    private ResponseEntity<Object> run(Call call) {
        try {
            // Only the three catches shape the response. A RoomException supplies its own status
            // and code.
            return call.call();
        } catch (ExternalRoomService.RoomException e) {
            return ResponseEntity.status(e.status()).body(new ApiErrorResponse(false, e.getMessage(), e.code()));
        } catch (IllegalArgumentException e) {
            // This also covers UUID.fromString and Permission.valueOf failures, and the converted
            // date errors from instant().
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            // The exception message is not passed on; the client gets a fixed generic text.
            return ResponseEntity.status(500)
                    .body(new ApiErrorResponse(false, "Ошибка внешней комнаты", "ERR_EXTERNAL_ROOM_INTERNAL"));
        }
    }

    /**
     * A checked-exception variant of a supplier, so handler lambdas can throw anything and leave
     * the mapping to run().
     */
    @FunctionalInterface
    private interface Call {
        ResponseEntity<Object> call() throws Exception;
    }

    private static ResponseEntity<Object> download(ExternalRoomService.Document file, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        // Built with a UTF-8 charset so that non-ASCII file names survive in Content-Disposition.
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(file.name(), StandardCharsets.UTF_8).build());
        // Content-Length is the full byte array length, since the whole file is held in memory.
        headers.setContentLength(file.bytes().length);
        return new ResponseEntity<>(file.bytes(), headers, HttpStatus.OK);
    }

    /**
     * Uses a LinkedHashMap so keys keep this order in the JSON and callers can add more keys
     * afterwards.
     */
    private Map<String, Object> roomDto(ExternalRoom room, List<ExternalRoomAuditEvent> events) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", room.getId());
        out.put("attachmentId", room.getAttachmentId());
        out.put("ownerOrganization", room.getOwnerOrganization());
        out.put("guestOrganization", room.getGuestOrganization());
        // Полный e-mail гостя наружу не отдаём — маскируем.
        out.put("guestEmail", maskEmail(room.getGuestEmail()));
        out.put("permission", room.getPermission());
        out.put("status", room.getStatus());
        out.put("activeTurn", room.getActiveTurn());
        out.put("expiresAt", room.getExpiresAt());
        // guestEntered is derived: true as soon as the link has a consumed timestamp.
        out.put("guestEntered", room.getLinkConsumedAt() != null);
        out.put("ownerAgreed", room.isOwnerAgreed());
        out.put("guestAgreed", room.isGuestAgreed());
        out.put("frozenSha256", room.getFrozenSha256());
        out.put("ownerSignatureVerified", room.isOwnerSignatureVerified());
        out.put("guestSignatureVerified", room.isGuestSignatureVerified());
        // Паспорт безопасности: сам паспорт, если он есть, и его статус.
        service.securityPassport(room).ifPresent(sp -> {
            if (sp.get("passport") != null) {
                out.put("securityPassport", sp.get("passport"));
            }
            out.put("securityPassportStatus", sp.get("status"));
        });
        // Each event is turned into a map by eventDto, and an empty list yields "history": [].
        out.put("history", events.stream().map(ExternalRoomController::eventDto).toList());
        return out;
    }

    /** j•••@example.com — первая буква и домен; без «@» — пустая строка. */
    private static String maskEmail(String email) {
        // Null or an address without "@" masks to "", so no part of such a value is shown.
        if (email == null || !email.contains("@")) {
            return "";
        }
        int at = email.indexOf('@');
        // Keeps the first character and everything from the first "@", so "ab@cd" becomes
        // "a•••@cd".
        return email.substring(0, 1) + "•••" + email.substring(at);
    }

    private static Map<String, Object> eventDto(ExternalRoomAuditEvent event) {
        // Map.of rejects null values, which is why a null detail is replaced with "".
        return Map.of(
                "id", event.getId(),
                "side", event.getActorSide(),
                "action", event.getAction(),
                "detail", event.getDetail() == null ? "" : event.getDetail(),
                "at", event.getCreatedAt());
    }

    /**
     * PPTX uses a different path suffix from the other two formats. A blank base URL gives "",
     * meaning no editor.
     */
    String guestEditorAction(ExternalRoomFormat format) {
        return switch (format) {
            case DOCX -> docxUrl.isBlank() ? "" : docxUrl + "/wopi/edit";
            case XLSX -> xlsxUrl.isBlank() ? "" : xlsxUrl + "/wopi/edit";
            case PPTX -> pptxUrl.isBlank() ? "" : pptxUrl + "/hosting/wopi/edit";
        };
    }

    /** Добавляет формат вложения: расширение и признак отслеживаемых правок. */
    private Map<String, Object> withFormat(Map<String, Object> out, ExternalRoom room) {
        // Leaves the map unchanged when the service finds no format.
        service.formatOf(room).ifPresent(format -> {
            out.put("format", format.extension());
            out.put("trackedChanges", format.trackedChanges());
        });
        return out;
    }

    private static UUID uuid(Map<String, Object> body, String name) {
        return UUID.fromString(string(body, name));
    }

    /**
     * DateTimeParseException is not an IllegalArgumentException, so it is rethrown as one to make
     * a bad date a 400 instead of a 500.
     */
    private static Instant instant(Map<String, Object> body, String name) {
        try {
            return Instant.parse(string(body, name));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(name + " is invalid");
        }
    }

    /**
     * Null, empty and whitespace-only values all count as missing, and a present value is returned
     * trimmed.
     */
    private static String string(Map<String, Object> body, String name) {
        Object value = body.get(name);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.toString().trim();
    }

    /**
     * Returns null when absent and does not trim, unlike string().
     */
    private static String optionalString(Map<String, Object> body, String name) {
        Object value = body.get(name);
        return value == null ? null : value.toString();
    }

    private static boolean bool(Map<String, Object> body, String name) {
        // A missing key gives String.valueOf(null), which is "null", so the result is false.
        return Boolean.TRUE.equals(body.get(name)) || "true".equalsIgnoreCase(String.valueOf(body.get(name)));
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20".
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
