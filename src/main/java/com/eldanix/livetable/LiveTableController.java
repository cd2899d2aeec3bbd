/*
 * Serves the live-table HTTP surface: JSON endpoints to publish and replace tables, a device-code
 * style flow that links a spreadsheet add-in to a signed-in account, the public HTML page for each
 * table, and e-mail subscription pages. Most work is delegated to LiveTableService and
 * LiveTableAddinAuth, and their Rejected exceptions are turned into status-coded responses. The
 * controller itself keeps in-memory Caffeine counters and one synchronized hourly window for rate
 * limits, so the limits are per server instance. Cookies tie requests together: an owner cookie
 * set on guest publish is read back by the page endpoint, and a visitor cookie identifies repeat
 * readers.
 */
package com.eldanix.livetable;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.live-table.enabled", havingValue = "true", matchIfMissing = true)
public class LiveTableController {
    private final LiveTableService service;
    private final LiveTableAddinAuth addinAuth;

    /**
     * Subscription attempts allowed per client address in one byAddress window; checked by
     * allowSubscription.
     */
    static final int PER_ADDRESS_PER_HOUR = 5;

    /**
     * Subscription attempts allowed per normalized e-mail in one byEmail window.
     */
    static final int PER_EMAIL_PER_DAY = 3;

    /**
     * Subscription attempts allowed across all callers in one hourly window held in windowStartMs
     * and inWindow.
     */
    static final int PER_HOUR = 300;

    /**
     * Device-code requests allowed per client address in one addinByAddress window.
     */
    static final int ADDIN_DEVICE_PER_ADDRESS_PER_HOUR = 20;

    /**
     * Consent confirmations allowed per signed-in account in one hour.
     */
    static final int ADDIN_CONFIRM_PER_ACCOUNT_PER_HOUR = 10;

    /**
     * Consent confirmations allowed per client address in one hour.
     */
    static final int ADDIN_CONFIRM_PER_ADDRESS_PER_HOUR = 20;

    /**
     * The counters here and below are mutated in place, so expireAfterWrite counts from the
     * entry's creation: a key's window is fixed one hour (or day) after its first hit, not
     * sliding. At 50,000 keys Caffeine evicts entries early, which resets those counters.
     */
    private final Cache<String, AtomicInteger> byAddress = Caffeine.newBuilder()
            .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();

    /**
     * Keyed by the trimmed, lower-cased address, so case and surrounding spaces don't create
     * separate counters.
     */
    private final Cache<String, AtomicInteger> byEmail = Caffeine.newBuilder()
            .maximumSize(50_000).expireAfterWrite(Duration.ofDays(1)).build();

    private final Cache<String, AtomicInteger> addinByAddress = Caffeine.newBuilder()
            .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();
    private final Cache<UUID, AtomicInteger> addinConfirmByAccount = Caffeine.newBuilder()
              .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();
    private final Cache<String, AtomicInteger> addinConfirmByAddress =  Caffeine.newBuilder()
              .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();

    @Autowired
    public LiveTableController(LiveTableService service, LiveTableAddinAuth addinAuth) {
        this.service = service;
        this.addinAuth = addinAuth;
    }
    /**
     * Package-private constructor with no add-in auth; with it, id(user, authorization) can only
     * resolve a signed-in user, never an add-in token.
     */
    LiveTableController(LiveTableService service) {
        this(service, null);
    }

    @PostMapping(value = "/v1/live-tables", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> publish(@RequestBody Map<String,Object> body,
                                          @CurrentUser UserPrincipal user,
                                          @RequestHeader(value = "Authorization", required = false) String authorization,
                                          HttpServletRequest req, HttpServletResponse res) {
        try {
            // The caller is the signed-in user, else the add-in token owner, else null for a guest
            // publish.
            var published = service.publish(body, id(user, authorization));
            // A non-null ownerKey is the only proof of ownership a guest gets, so it goes into an
            // HttpOnly cookie that page() later passes back to the service.
            if (published.ownerKey() != null) {
                var c = new Cookie(ownerCookie(published.code()), published.ownerKey());
                c.setHttpOnly(true);
                c.setSecure(req.isSecure());
                // Path-scoping to this table's URL means the browser sends the key only to
                // /l/{code} and its subpaths.
                c.setPath("/l/" + published.code());
                // The cookie lives as long as the guest table's TTL, so it stops being sent at
                // roughly the same time the table expires.
                c.setMaxAge((int) LiveTableService.GUEST_TTL.toSeconds());
                c.setAttribute("SameSite", "Lax");
                res.addCookie(c);
            }
            return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body(published);
        } catch (LiveTableService.Rejected e) { return error(e); }
    }

    @PutMapping(value = "/v1/live-tables/{code}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> replace(@PathVariable String code, @RequestBody Map<String,Object> body,
                                          @CurrentUser UserPrincipal user,
                                          @RequestHeader(value = "Authorization", required = false) String authorization) {
        // Ownership is decided by the service from the same user or add-in identity used by
        // publish; a Rejected maps to its own status and code.
        try { return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.replace(code, body, id(user, authorization))); }
        catch (LiveTableService.Rejected e) { return error(e); }
    }

    @PostMapping(value = "/v1/live-tables/addin/device", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> issueAddinDevice(@RequestBody Map<String,Object> body,
                                                   HttpServletRequest request) {
        // The limit is checked and counted before issuing, so rejected and failed requests both
        // consume the address's hourly quota; the 21st request in a window gets 429.
        String address = com.eldanix.util.ClientIpResolver.resolve(request);
        if (addinByAddress.get(address, k -> new AtomicInteger()).incrementAndGet()
                > ADDIN_DEVICE_PER_ADDRESS_PER_HOUR) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header(HttpHeaders.RETRY_AFTER, "3600")
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "ERR_ADDIN_LIMIT"));
        }
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                    .body(addinAuth.issue(body == null ? null : String.valueOf(body.get("client"))));
        } catch (LiveTableService.Rejected e) { return error(e); }
    }

    @PostMapping("/v1/live-tables/addin/token/revoke")
    public ResponseEntity<Object> revokeAddinToken(
            @RequestHeader(value = "Authorization", required = false) String value) {
        // A false from revoke, whatever the cause, is reported the same way, as 401 with
        // ERR_ADDIN_TOKEN.
        if (!addinAuth.revoke(value)) return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .cacheControl(CacheControl.noStore()).body(Map.of("error", "ERR_ADDIN_TOKEN"));
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(Map.of("status", "revoked"));
    }

    @PostMapping(value = "/v1/live-tables/addin/device/token",
            consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> exchangeAddinDevice(@RequestBody Map<String,Object> body) {
        try {
            // The add-in polls this with its device token until the user approves in the browser.
            var result = addinAuth.exchange(body == null ? null : String.valueOf(body.get("deviceToken")));
            // A pending exchange answers 202 so the poller knows to retry; every other result,
            // including a completed one, answers 200.
            var status = "pending".equals(result.status()) ? HttpStatus.ACCEPTED : HttpStatus.OK;
            return ResponseEntity.status(status).cacheControl(CacheControl.noStore()).body(result);
        } catch (LiveTableService.Rejected e) { return error(e); }
    }

    @GetMapping(value = "/live-table/connect", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> connectAddin(@RequestParam(required = false) String code,
                                                @CurrentUser UserPrincipal user) {
        // Anything other than ASCII letters, digits and hyphens is stripped, so the code inserted
        // into the HTML, the hidden field and the return URL holds only those characters; for
        // example "AB-12<x>" becomes "AB-12x".
        String safeCode = code == null ? "" : code.replaceAll("[^A-Za-z0-9-]", "");
        // Anonymous visitors get a 303 to login carrying this URL, URL-encoded, so they land back
        // on the consent page after signing in.
        if (user == null) {
            String returnUrl = "/live-table/connect?code=" + safeCode;
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .header(HttpHeaders.LOCATION, "/login?returnUrl=" + url(returnUrl))
                    .cacheControl(CacheControl.noStore()).build();
        }
        // An unknown or expired code yields no client and a 404 page with no Allow button.
        String client = addinAuth.previewClient(safeCode).orElse(null);
        if (client == null) {
            return consentPage(HttpStatus.NOT_FOUND, "Connection code expired",
                    "Start the connection again from the add-in.", "");
        }
        // Only the exact value excel gets the Excel wording; any other client value gets the
        // Google Sheets wording.
        String product = "excel".equals(client)
                ? "Excel add-in" : "Google Sheets add-on";
        String access = "excel".equals(client)
                ? "It will be able to publish the current workbook as a live table and "
                  + "update that table at its permanent link. It will not receive access "
                  + "to your mail or Layers Drive."
                : "It will be able to publish the current spreadsheet as a live table and "
                  + "update that table at its permanent link. It will not receive access "
                  + "to your mail or Layers Drive.";
        // The Allow form posts the same cleaned code back to authorizeAddin, and the page's
        // form-action policy restricts submission to this origin.
        return consentPage(HttpStatus.OK, "Allow Layers Live Table?",
                "<strong>Connection code: " + safeCode + "</strong><br>The " + product
                        + " is requesting access. " + access,
                "<form method=post action=\"/live-table/connect\"><input type=hidden name=code "
                        + "value=\"" + safeCode + "\"><button type=submit>Allow</button></form>");
    }

    @PostMapping(value = "/live-table/connect",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> authorizeAddin(@RequestParam(required = false) String code,
                                                 @CurrentUser UserPrincipal user,
                                                 HttpServletRequest request) {
        // The posted code gets the same cleaning as in connectAddin, so the value confirmed
        // matches the one shown.
        String safeCode = code == null ? "" : code.replaceAll("[^A-Za-z0-9-]", "");
        // An anonymous POST is redirected to the GET consent page, not replayed, so the user must
        // press Allow again after logging in.
        if (user == null) {
            String returnUrl = "/live-table/connect?code=" + safeCode;
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .header(HttpHeaders.LOCATION, "/login?returnUrl=" + url(returnUrl))
                    .cacheControl(CacheControl.noStore()).build();
        }
        // The rate check runs before confirm so spent attempts count even when the code is wrong.
        if (!allowAddinConfirmation(user.getId(), com.eldanix.util.ClientIpResolver.resolve(request))) {
            return consentPage(HttpStatus.TOO_MANY_REQUESTS, "Too many connection attempts",
                    "Wait an hour and start the connection again from the add-in.", "");
        }
        // confirm binds the code to this account; a true result is what lets the add-in's pending
        // exchange complete.
        boolean connected = addinAuth.confirm(safeCode, user.getId());
        return consentPage(connected ? HttpStatus.OK : HttpStatus.NOT_FOUND,
                connected ? "Layers Live Table connected" : "Connection code expired",
                connected ? "Return to the add-in. You can close this window."
                        : "Start the connection again from the add-in.", "");
    }

    /**
     * title, message and action are concatenated into the HTML without escaping; the callers here
     * pass fixed text plus the filtered connection code.
     */
    private static ResponseEntity<String> consentPage(HttpStatus status, String title,
                                                      String message, String action) {
        // The policy allows no scripts or external loads, only inline styles, same-origin form
        // posts, and no framing by other sites.
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
                .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .header("Content-Security-Policy",
                        "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; "
                                + "frame-ancestors 'none'")
                .body("<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>"
                        + title + "</title><style>body{background:#f7f7fb;color:#171721}main{max-width:34rem;margin:12vh auto;font:16px system-ui;padding:28px;background:white;border:1px solid #ddd;border-radius:16px}button{border:0;border-radius:9px;background:#635bff;color:white;font:600 16px system-ui;padding:12px 22px;cursor:pointer}</style><main><h1>" + title + "</h1><p>" + message + "</p>"
                        + action + "</main>");
    }


    /**
     * Static page, so unlike the other HTML responses it may be cached publicly for an hour.
     */
    @GetMapping(value = "/live-table/support", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> addinSupport() {
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(Duration.ofHours(1)).cachePublic())
                .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'")
                .body("<!doctype html><meta charset=utf-8><meta name=viewport "
                        + "content=\"width=device-width,initial-scale=1\"><title>"
                        + "Layers Live Table support</title><main style=\"max-width:42rem;"
                        + "margin:12vh auto;font:16px system-ui;padding:24px\"><h1>Layers Live Table support</h1>"
                        + "<p>For help with publishing or updating a live table, email "
                        + "<a href=\"mailto:help@support.example\">help@support.example</a>.</p>"
                        + "<p>Include the host application, platform, and the error shown "
                        + "in the add-in. Do not attach a workbook unless support asks for it.</p></main>");
    }

    @GetMapping(value = "/l/{code}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> page(@PathVariable String code, @RequestParam(required = false) String updated,
                                       @CurrentUser UserPrincipal user, HttpServletRequest req, HttpServletResponse res) {
        try {
            // ltv is the visitor id passed to the service; a missing cookie marks a first visit.
            String visitor = cookie(req, "ltv");
            boolean freshVisitor = visitor == null;
            if (visitor == null) {
                // A new random id is issued and stored for a year under /l/, so it is sent to
                // every table page.
                visitor = java.util.UUID.randomUUID().toString();
                var c = new Cookie("ltv", visitor);
                c.setHttpOnly(true);
                c.setSecure(req.isSecure());
                c.setPath("/l/");
                c.setMaxAge(31_536_000);
                c.setAttribute("SameSite", "Lax");
                res.addCookie(c);
            }
            // The owner cookie name is derived from the code, so the key from publish is found
            // again here; the trailing 0L is passed through to the service unchanged.
            var page = service.page(code, id(user), cookie(req, ownerCookie(code)), visitor,
                    req.getHeader(HttpHeaders.USER_AGENT), 0L);
            // updated=1 is only recorded as an event; it doesn't change what is served.
            if ("1".equals(updated)) service.updateOpened(code);
            // The ETag is the code plus the version, e.g. code abc at version 4 gives "lt-abc-v4"
            // in quotes, so it changes exactly when the version changes.
            String etag = "\"lt-" + code + "-v" + page.version() + "\"";
            // Owners get no-store and never a 304. A first visit that sets a new visitor id also
            // gets no-store. Other visitors get a one-minute public cache
            // with revalidation. Vary: Cookie keeps the owner view and the public view from being
            // served to each other.
            CacheControl cache = page.owner() || freshVisitor ? CacheControl.noStore()
                    : CacheControl.maxAge(Duration.ofMinutes(1)).cachePublic().mustRevalidate();
            // A matching If-None-Match yields 304 only for non-owners, so owners always receive
            // the full page.
            if (!page.owner() && etag.equals(req.getHeader(HttpHeaders.IF_NONE_MATCH))) {
                return ResponseEntity.status(HttpStatus.NOT_MODIFIED).cacheControl(cache)
                        .eTag(etag).header(HttpHeaders.VARY, "Cookie").body(null);
            }
            return ResponseEntity.ok().cacheControl(cache).eTag(etag).header(HttpHeaders.VARY, "Cookie")
                    .header("X-Robots-Tag", "noindex")
                    .header("X-Live-Table-Version", String.valueOf(page.version()))
                    .body(page.html());
        } catch (LiveTableService.Rejected e) {
            // Rejected pages keep the service's status but all show the same not-found text, and
            // are never cached.
            return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore())
                    .body("<!doctype html><meta charset=utf-8><p>Таблица не найдена</p>");
        }
    }

    @GetMapping(value = "/l/{code}/subscribe", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> subscribeForm(@PathVariable String code) {
        // The form has no action attribute, so the browser posts it to this same URL, which
        // reaches subscribe.
        return html("<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>Сообщать об изменениях</title>"
                + "<form method=post style=\"max-width:420px;margin:15vh auto;font:16px system-ui\"><h1>Сообщать об изменениях</h1>"
                + "<p>Пришлём ссылку подтверждения. Без подтверждения обновления не отправляются.</p>"
                + "<input type=email name=email required autocomplete=email style=\"width:100%;padding:12px\">"
                + "<button style=\"margin-top:12px;padding:12px\">Подтвердить почту</button></form>");
    }

    @PostMapping(value = "/l/{code}/subscribe", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> subscribe(@PathVariable String code, @RequestParam String email,
            HttpServletRequest request) {
        // The wall clock is passed in here; allowSubscription itself takes the time as a
        // parameter.
        if (!allowSubscription(com.eldanix.util.ClientIpResolver.resolve(request), email,
                System.currentTimeMillis())) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header(HttpHeaders.RETRY_AFTER, "3600")
                    .body(message("Слишком много запросов", "Попробуйте позже."));
        }
        try {
            // This only starts a request; the page tells the user that updates begin after the
            // e-mailed link is followed.
            service.requestSubscription(code, email);
            return html(message("Проверьте почту", "Подписка включится только после перехода по ссылке подтверждения."));
        } catch (LiveTableService.Rejected e) {
            return ResponseEntity.status(e.status).body(message("Не получилось", "Проверьте адрес и попробуйте ещё раз."));
        }
    }

    @GetMapping(value = "/l/confirm/{token}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> confirm(@PathVariable String token) {
        // The outcome depends only on whether the service accepts the token.
        boolean ok = service.confirm(token);
        return html(message(ok ? "Адрес подтверждён" : "Ссылка недействительна",
                ok ? "Теперь сообщим о новых версиях таблицы." : "Запросите новую ссылку со страницы таблицы."));
    }

    @GetMapping(value = "/l/unsubscribe/{token}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> unsubscribe(@PathVariable String token) {
        // The result is not checked, so any token gets the same success page.
        service.unsubscribe(token);
        return html(message("Вы отписаны", "Новых писем об этой таблице не будет."));
    }

    @PostMapping("/l/unsubscribe/{token}")
    public ResponseEntity<String> unsubscribePost(@PathVariable String token) { service.unsubscribe(token); return ResponseEntity.ok("ok"); }

    private static UUID id(UserPrincipal user) { return user == null ? null : user.getId(); }
    /**
     * A signed-in session takes priority; the Authorization header is consulted only without one,
     * and an unresolved token gives null.
     */
    private UUID id(UserPrincipal user, String authorization) {
        UUID signedIn = id(user);
        return signedIn != null ? signedIn
                : (addinAuth == null ? null : addinAuth.user(authorization).orElse(null));
    }
    private static String url(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
    private static ResponseEntity<Object> error(LiveTableService.Rejected e) {
        return ResponseEntity.status(e.status).cacheControl(CacheControl.noStore()).body(Map.of("error", e.code));
    }
    private static ResponseEntity<String> html(String value) { return ResponseEntity.ok().cacheControl(CacheControl.noStore()).contentType(new MediaType("text", "html", StandardCharsets.UTF_8)).body(value); }
    private static String message(String h, String p) { return "<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><main style=\"max-width:520px;margin:15vh auto;font:16px system-ui\"><h1>" + h + "</h1><p>" + p + "</p></main>"; }
    /**
     * Returns the first cookie with this exact name, or null when the request has no cookies at
     * all.
     */
    private static String cookie(HttpServletRequest request, String name) { if (request.getCookies()==null) return null; for (var c : request.getCookies()) if (name.equals(c.getName())) return c.getValue(); return null; }
    /**
     * Uses at most the first eight characters of the code: abcdefghij gives lto_abcdefgh, while
     * abc gives lto_abc.
     */
    private static String ownerCookie(String code) { return "lto_" + code.substring(0, Math.min(8, code.length())); }

    /**
     * Applies three limits in order, address, e-mail, then global, each counting before it is
     * compared, so a request stopped by a later check has already used its earlier quotas. For
     * example, the sixth call from one address in its hour has count 6, above 5, and is refused
     * without touching the e-mail counter.
     */
    boolean allowSubscription(String ip, String email, long nowMs) {
        // Blank or null addresses all share one counter under unknown.
        String address = ip == null || ip.isBlank() ? "unknown" : ip;
        if (byAddress.get(address, key -> new AtomicInteger()).incrementAndGet() > PER_ADDRESS_PER_HOUR) return false;
        String key = email == null ? "" : email.trim().toLowerCase(java.util.Locale.ROOT);
        if (byEmail.get(key, ignored -> new AtomicInteger()).incrementAndGet() > PER_EMAIL_PER_DAY) return false;
        // The global window is a fixed hour guarded by this object's lock; the first call sees
        // windowStartMs 0, so it always starts a new window.
        synchronized (this) {
            if (nowMs - windowStartMs >= Duration.ofHours(1).toMillis()) {
                windowStartMs = nowMs; inWindow = 0;
            }
            // At 300 accepted calls the window refuses further calls until an hour after
            // windowStartMs.
            if (inWindow >= PER_HOUR) return false;
            inWindow++;
            return true;
        }
    }

    /**
     * Both fields are read and written only inside the synchronized block above.
     */
    private long windowStartMs;
    private int inWindow;

    /**
     * Returns false with no counting for a null user. Otherwise the account counter comes first
     * and returns early, so an account over its limit (an 11th attempt in the hour) doesn't add to
     * the address counter, while an address's 21st attempt is refused after the account was
     * counted.
     */
    boolean allowAddinConfirmation(UUID userId, String address) {
        if (userId == null) return false;
        String ip = address == null || address.isBlank() ? "unknown" : address;
        if (addinConfirmByAccount.get(userId, key -> new AtomicInteger()).incrementAndGet()
                > ADDIN_CONFIRM_PER_ACCOUNT_PER_HOUR) return false;
        return addinConfirmByAddress.get(ip, key -> new AtomicInteger()).incrementAndGet()
                <= ADDIN_CONFIRM_PER_ADDRESS_PER_HOUR;
    }
}
