/*
 * HTTP endpoints for email sign-in. The JSON request endpoint maps each service outcome to a
 * status code. A GET page only checks a code and renders a form posting it back. Two POST
 * endpoints redeem the link or the second-factor answer. Both POST routes pass the service's
 * Opened result to respond, which can do one of three things: set session cookies and redirect
 * with 303; set the ten-minute bind cookie and render the 2FA form; or show an expired page. Every
 * HTML response goes through html for no-store caching and a Content-Security-Policy, and only the
 * GET page allows a script, through a fresh nonce. The bind cookie written at the 2FA step is read
 * back on the next 2FA post and cleared after a successful sign-in.
 */
package com.eldanix.auth.magic;

import com.eldanix.auth.handoff.HandoffCookies;
import com.eldanix.security.CookieUtil;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Вход по письму без пароля. {@code GET /open} только показывает страницу с формой и
 * не гасит код; код гасится в {@code POST /open}. Для учёток с 2FA второй шаг идёт
 * через {@code POST /2fa}, привязанный к браузеру кукой {@link #BIND_COOKIE}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.magic-link.enabled", havingValue = "true")
@RequestMapping("/v1/auth/magic")
@Tag(name = "Magic link", description = "Вход по письму без пароля, с созданием учётки")
public class MagicLinkController {

    /** Базовый путь контроллера; он же Path куки привязки. */
    public static final String PATH = "/v1/auth/magic";

    /** Привязка защитного кода второго фактора к своему браузеру. */
    static final String BIND_COOKIE = "layersMagicBind";

    private final MagicLinkService service;
    /**
     * Used only to generate the per-page CSP nonces.
     */
    private final SecureRandom random = new SecureRandom();

    public MagicLinkController(MagicLinkService service) {
        this.service = service;
    }

    @PostMapping(value = "/request", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Прислать письмо «Вход в Layers» (публично; ответ одинаков для любой почты)")
    public ResponseEntity<Object> request(@RequestBody(required = false) MagicLinkService.Request body,
                                          HttpServletRequest http) {
        // A switch expression over the enum without a default must cover every constant, so adding
        // an outcome will not compile until it is mapped here.
        return switch (service.request(body, ClientIpResolver.resolve(http))) {
            case SENT -> json(HttpStatus.ACCEPTED, Map.of("status", "sent"));
            case BAD_EMAIL -> json(HttpStatus.BAD_REQUEST, Map.of("error", "ERR_EMAIL"));
            case NO_CONSENT -> json(HttpStatus.BAD_REQUEST, Map.of("error", "ERR_CONSENT"));
            case UNAVAILABLE -> json(HttpStatus.SERVICE_UNAVAILABLE, Map.of("error", "ERR_MAIL_OFF"));
            // Asks the client to wait 60 seconds before retrying.
            case LIMITED -> ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header(HttpHeaders.RETRY_AFTER, "60")
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("error", "ERR_MAGIC_LIMIT"));
        };
    }

    @GetMapping(value = "/open", produces = MediaType.TEXT_HTML_VALUE)
    @Operation(summary = "Страница входа из письма: сама отправляет POST, код не гасит")
    public ResponseEntity<String> openPage(@RequestParam(value = "c", required = false) String c,
                                           HttpServletRequest http) {
        // peek does not consume the code. When it is empty, langOf may still know the row's
        // language for the expired page.
        String lang = service.peek(c).orElse(null);
        if (lang == null) {
            return expired(HttpStatus.NOT_FOUND, pageLang(service.langOf(c), http));
        }
        MagicTexts.T t = MagicTexts.of(lang, service.appName());
        // The same nonce goes into the page markup and the CSP header. Without the match, the
        // browser blocks the page's script.
        String nonce = nonce();
        return html(HttpStatus.OK,
                MagicTexts.page(lang, t.subject(), t.openText(),
                        PATH + "/open", Map.of("c", c.trim()), null,
                        t.button(), null, null, nonce),
                nonce);
    }

    @PostMapping(value = "/open", produces = MediaType.TEXT_HTML_VALUE)
    @Operation(summary = "Войти по ссылке из письма (одноразово): куки и 303 на next")
    public ResponseEntity<String> open(@RequestParam(value = "c", required = false) String c,
                                       HttpServletRequest http, HttpServletResponse response) {
        // Redeems the code once. The result is handled exactly like the 2FA outcome.
        return respond(service.open(c, ClientIpResolver.resolve(http), http), http, response);
    }

    @PostMapping(value = "/2fa", produces = MediaType.TEXT_HTML_VALUE)
    @Operation(summary = "Второй шаг входа по письму для учётки с 2FA")
    public ResponseEntity<String> twoFactor(@RequestParam(value = "h", required = false) String h,
                                            @RequestParam(value = "code", required = false) String code,
                                            HttpServletRequest http, HttpServletResponse response) {
        // The service gets the form's h value, the bind cookie from this browser (null if absent)
        // and the entered code, and decides whether they belong together.
        return respond(service.twoFactor(h, cookie(http, BIND_COOKIE), code, http), http, response);
    }

    private ResponseEntity<String> respond(MagicLinkService.Opened opened,
                                           HttpServletRequest http, HttpServletResponse response) {
        // The 303 makes the browser follow the location with a GET. The bind cookie is cleared
        // once the second factor is no longer needed.
        if (opened instanceof MagicLinkService.Opened.SignedIn ok) {
            HandoffCookies.set(http, response, ok.session());
            clearBind(http, response);
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .header(HttpHeaders.LOCATION, ok.location())
                    .cacheControl(CacheControl.noStore())
                    .build();
        }
        if (opened instanceof MagicLinkService.Opened.TwoFactor tf) {
            // The bind secret is scoped to PATH, lasts 600 seconds and is sent SameSite Strict.
            // The Secure flag follows HandoffCookies.secure for this request. It is rewritten on
            // every 2FA render, including after a wrong code.
            CookieUtil.setCookie(response, BIND_COOKIE, tf.bindSecret(),
                    null, PATH, 600L, true,
                    HandoffCookies.secure(http), "Strict");
            MagicTexts.T t = MagicTexts.of(tf.lang());
            Map<String, String> hidden = new LinkedHashMap<>();
            hidden.put("h", tf.loginCode());
            // A wrong code re-renders the same form with status 401 and the error text instead of
            // the prompt.
            return html(tf.wrong() ? HttpStatus.UNAUTHORIZED : HttpStatus.OK,
                    MagicTexts.page(tf.lang(), t.twoFactorTitle(),
                            tf.wrong() ? t.twoFactorWrong() : t.twoFactorText(),
                            PATH + "/2fa", hidden,
                            "code", t.twoFactorButton(), null, null, null),
                    null);
        }
        if (opened instanceof MagicLinkService.Opened.Limited l) {
            return expired(HttpStatus.TOO_MANY_REQUESTS, pageLang(l.lang(), http));
        }
        // Any Opened that reaches this point must be Invalid, otherwise the cast throws
        // ClassCastException.
        return expired(HttpStatus.NOT_FOUND, pageLang(((MagicLinkService.Opened.Invalid) opened).lang(), http));
    }

    /**
     * The expired page has no form or script (null nonce), only a button linking to /login.
     */
    private ResponseEntity<String> expired(HttpStatus status, String lang) {
        MagicTexts.T t = MagicTexts.of(lang);
        return html(status,
                MagicTexts.page(lang, t.expiredTitle(), t.expiredText(),
                        null, null, null, null,
                        "/login", t.expiredButton(), null),
                null);
    }

    /** Язык записи, если он известен; иначе первый из {@code Accept-Language}; иначе английский. */
    private static String pageLang(String rowLang, HttpServletRequest http) {
        // The row's language wins over the header. For "de-DE,de;q=0.9" the first entry "de-DE" is
        // taken, any ";q=" part is dropped, and the result is passed to MagicTexts.lang. A missing
        // or blank header gives "en".
        if (rowLang != null) {
            return rowLang;
        }
        String accept = http == null ? null : http.getHeader(HttpHeaders.ACCEPT_LANGUAGE);
        if (accept != null && !accept.isBlank()) {
            return MagicTexts.lang(accept.split(",")[0].split(";")[0]);
        }
        return "en";
    }

    /**
     * With default-src 'none', only inline styles are allowed. Forms may post only to this origin,
     * the page cannot be framed and base tags are ignored.
     */
    private static ResponseEntity<String> html(HttpStatus status, String body, String nonce) {
        // Скрипты разрешены только с nonce этой страницы; без nonce скриптов нет вовсе.
        String csp = "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'"
                + "; frame-ancestors 'none'; base-uri 'none'"
                + (nonce == null ? "" : "; script-src 'nonce-" + nonce + "'");
        return ResponseEntity.status(status)
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .cacheControl(CacheControl.noStore())
                .header("Content-Security-Policy", csp)
                .header("Referrer-Policy", "no-referrer")
                .header("X-Content-Type-Options", "nosniff")
                .body(body);
    }

    private static ResponseEntity<Object> json(HttpStatus status, Object body) {
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore()).body(body);
    }

    private String nonce() {
        // 18 bytes is a multiple of 3, so the Base64 nonce is exactly 24 characters with no
        // padding.
        byte[] buf = new byte[18];
        random.nextBytes(buf);
        return Base64.getEncoder().encodeToString(buf);
    }

    private static void clearBind(HttpServletRequest http, HttpServletResponse response) {
        // The clearing header is emitted only when the browser actually sent the cookie. The empty
        // value with max-age 0 and the same path and flags removes it.
        if (cookie(http, BIND_COOKIE) == null) {
            return;
        }
        CookieUtil.setCookie(response, BIND_COOKIE, "", null, PATH, 0L,
                true, HandoffCookies.secure(http), "Strict");
    }

    private static String cookie(HttpServletRequest request, String name) {
        // The servlet API returns null, not an empty array, when the request has no cookies. With
        // duplicate names, the first match wins.
        if (request.getCookies() == null) {
            return null;
        }
        for (Cookie cookie : request.getCookies()) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
