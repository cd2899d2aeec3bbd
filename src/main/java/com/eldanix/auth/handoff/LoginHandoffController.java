/*
 * Exposes the HTTP endpoints of a one-time login code flow. A signed-in user issues a code, polls
 * its state or mails a link to themselves, and a phone or browser then opens the code and redeems
 * it for app tokens or browser cookies. All decisions are made in LoginHandoffService, and this
 * class maps its exceptions and Redeemed result variants to statuses and error codes. Every
 * response goes through noStore. The guest-file endpoints change behaviour depending on whether
 * the optional beans guestFiles, magic and externalConfig were injected.
 */
package com.eldanix.auth.handoff;

import com.eldanix.config.RateLimiter;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Волшебный вход: HTTP-фасад над {@link LoginHandoffService}. Вся логика — в сервисе
 * (контроллер только разбирает запрос и отдаёт ответ).
 */
@RestController
@Profile("server")
@RequestMapping("/v1/auth/handoff")
@Tag(name = "Login handoff", description = "Волшебный вход: QR с компьютера → приложение со входом")
public class LoginHandoffController {

    private final LoginHandoffService service;
    /**
     * Owned by this controller and used only by guestEmailLink, keyed per client IP, so its state
     * is not shared through the database.
     */
    private final RateLimiter guestMailRequests = new RateLimiter(5, 600);

    /**
     * When absent, guestEmailLink answers 400 HANDOFF_DISABLED and browser answers 404.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    GuestFileHandoffService guestFiles;

    /**
     * When absent, signsUp is always false, so no sign-up mail is requested and newAccount is
     * reported as "register".
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    com.eldanix.auth.magic.MagicLinkService magic;

    /**
     * When absent, the mail-configured check is skipped and the service call still runs.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    com.eldanix.config.ExternalConfig externalConfig;

    public LoginHandoffController(LoginHandoffService service) {
        this.service = service;
    }

    /**
     * The body is optional, so a missing body passes null target and surface to the service.
     * TooManyRequests becomes 429, and IllegalArgumentException becomes 400 with the exception
     * message as the error text.
     */
    @PostMapping
    @Operation(summary = "Выпустить одноразовый код входа (10 минут) для QR или ссылки layers://")
    public ResponseEntity<?> issue(@Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                   @RequestBody(required = false) Map<String, String> body,
                                   HttpServletRequest request) {
        try {
            String target = value(body, "target");
            String surface = value(body, "surface");
            LoginHandoffService.Issued issued = service.issue(user.getId(), target, surface,
                    request.getHeader("Origin"), forwardedHost(request));
            return noStore(HttpStatus.OK).body(LoginHandoffService.describe(issued));
        } catch (LoginHandoffService.TooManyRequests e) {
            return tooMany();
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        }
    }

    /**
     * No exception mapping here: anything the service throws leaves this method unhandled.
     */
    @PostMapping("/status")
    @Operation(summary = "Состояние кода для окна на компьютере: waiting | opened | done | expired")
    public ResponseEntity<?> status(@Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                    @RequestBody Map<String, String> body) {
        return noStore(HttpStatus.OK).body(service.status(user.getId(), value(body, "code")));
    }

    @PostMapping("/mail")
    @Operation(summary = "Прислать себе на почту ссылку для входа на телефоне")
    public ResponseEntity<?> mail(@Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                  @RequestBody(required = false) Map<String, String> body,
                                  HttpServletRequest request) {
        try {
            // On success the answer is 202 with only {success: true}; nothing about the mail is
            // returned.
            service.mailToSelf(user.getId(), value(body, "target"), request.getHeader("Origin"), forwardedHost(request));
            return noStore(HttpStatus.ACCEPTED).body(Map.of("success", true));
        } catch (LoginHandoffService.TooManyRequests e) {
            return tooMany();
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        }
    }

    /**
     * Takes no current user, so any caller holding the code can reach the service.
     */
    @PostMapping("/open")
    @Operation(summary = "Телефон открыл ссылку из QR в браузере (публично; код не гасится)")
    public ResponseEntity<?> open(@RequestBody Map<String, String> body) {
        return noStore(HttpStatus.OK).body(service.open(value(body, "code")));
    }

    @PostMapping("/email-link")
    @Operation(summary = "Экран входа приложения: прислать ссылку для входа на этот адрес (публично)")
    public ResponseEntity<?> emailLink(@RequestBody Map<String, String> body, HttpServletRequest request) {
        service.mailLinkByEmail(value(body, "email"), request.getHeader("Origin"), forwardedHost(request));
        // Всегда одинаково: по почте не узнать, зарегистрирован ли адрес.
        return noStore(HttpStatus.ACCEPTED).body(Map.of("success", true));
    }

    /**
     * Checks run in a fixed order, and each one returns early: IP rate limit (429 with
     * Retry-After), missing guestFiles (400), peek rejecting the token (404), mail not configured
     * (503), then the service call.
     */
    @PostMapping("/guest-email-link")
    @Operation(summary = "Прислать одноразовый вход для сохранения гостевой копии")
    public ResponseEntity<?> guestEmailLink(@RequestBody Map<String, String> body, HttpServletRequest request) {
        var ip = com.eldanix.util.ClientIpResolver.resolve(request);
        var key = "guest-file-mail:" + ip;
        if (guestMailRequests.isRateLimited(key)) {
            return noStore(HttpStatus.TOO_MANY_REQUESTS).header("Retry-After", String.valueOf(guestMailRequests.retryAfterSeconds(key)))
                .body(new com.eldanix.payload.response.ApiErrorResponse(false, "HANDOFF_RATE_LIMIT", "ERR888"));
        }
        var token = value(body, "handoff");
        if (guestFiles == null) return badRequest("HANDOFF_DISABLED");
        try {
            // The return value is ignored; the call serves only as a validity check, and only its
            // Rejected exception is turned into 404 HANDOFF_INVALID.
            guestFiles.peek(token);
        } catch (GuestFileHandoffService.Rejected e) {
            return noStore(HttpStatus.NOT_FOUND).body(new com.eldanix.payload.response.ApiErrorResponse(false, "HANDOFF_INVALID", "ERR04"));
        }
        // Gives 503 only when the config bean is present and reports mail as not configured.
        if (externalConfig != null && !externalConfig.isEmailConfigured())
            return noStore(HttpStatus.SERVICE_UNAVAILABLE).body(new com.eldanix.payload.response.ApiErrorResponse(false, "ERR_MAIL_OFF", "ERR_MAIL_OFF"));
        var mode = service.mailGuestFileLink(value(body, "email"), token, value(body, "deviceKey"), value(body, "from"),
                value(body, "slug"), value(body, "sid"),
                request.getHeader("Origin"), forwardedHost(request));
        // Почта не привязана к аккаунту, а пользователь явно согласился:
        // присылаем вход по почте с заведением аккаунта.
        boolean signsUp = magic != null && "true".equalsIgnoreCase(value(body, "consent"));
        // A sign-up magic link is requested only when the service reports NO_ACCOUNT and consent
        // was given. Other modes skip it even with consent.
        if (mode == LoginHandoffService.GuestMail.NO_ACCOUNT && signsUp) {
            var slug = value(body, "slug");
            var asked = magic.request(new com.eldanix.auth.magic.MagicLinkService.Request(value(body, "email"), value(body, "lang"), value(body, "from"), slug, slug, "guest-file", null, token, null, true),
                    com.eldanix.util.ClientIpResolver.resolve(request));
            // Only UNAVAILABLE is turned into 503; any other Asked value falls through to the 202
            // answer.
            if (asked == com.eldanix.auth.magic.MagicLinkService.Asked.UNAVAILABLE)
                return noStore(HttpStatus.SERVICE_UNAVAILABLE).body(new com.eldanix.payload.response.ApiErrorResponse(false, "ERR_MAIL_OFF", "ERR_MAIL_OFF"));
        }
        var body202 = new java.util.LinkedHashMap<String, Object>();
        body202.put("success", true);
        // Depends only on signsUp, not on mode, so "email" is reported even when mode was not
        // NO_ACCOUNT and no magic request was made.
        body202.put("newAccount", signsUp ? "email" : "register");
        return noStore(HttpStatus.ACCEPTED).body(body202);
    }

    /**
     * Writes to the raw servlet response because success needs both cookies and a redirect. Unlike
     * guestEmailLink, any RuntimeException from peek is treated as a missing handoff.
     */
    @org.springframework.web.bind.annotation.GetMapping("/browser")
    @Operation(summary = "Одноразовый вход в браузер и возврат к гостевому файлу")
    public void browser(@org.springframework.web.bind.annotation.RequestParam String code,
                        @org.springframework.web.bind.annotation.RequestParam String handoff,
                        @org.springframework.web.bind.annotation.RequestParam(required = false) String from,
                        @org.springframework.web.bind.annotation.RequestParam(required = false) String slug,
                        @org.springframework.web.bind.annotation.RequestParam(required = false) String sid,
                        HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) throws java.io.IOException {
        if (guestFiles == null) { response.sendError(404); return; }
        try { guestFiles.peek(handoff); } catch (RuntimeException e) { response.sendError(404); return; }
        // Null when the request carries no such cookie; it is passed to redeem as the device.
        String device = cookie(request, "layersGuestDevice");
        var result = service.redeem(new LoginHandoffService.RedeemRequest(code, device, "web", "Browser", null), request);
        // Every result other than SignedIn ends as 401, with no detail about 2FA or closed access.
        if (result instanceof LoginHandoffService.Redeemed.SignedIn ok) {
            service.recordGuestContactConfirmed(ok.user().getId(), from, slug, sid);
            // Cookies, status and Location must be set before the response is committed; sendError
            // would commit it.
            HandoffCookies.set(request, response, ok);
            // 303 makes the browser follow the Location with a GET to the guest file page.
            response.setStatus(HttpStatus.SEE_OTHER.value());
            response.setHeader("Location", "/handoff/files/" + handoff);
            return;
        }
        response.sendError(HttpStatus.UNAUTHORIZED.value());
    }

    /**
     * Result mapping: SignedIn gives 200 with tokens; TwoFactorRequired gives 200 with success
     * false, requires2FA and userId; TwoFactorWrong gives 401 with HANDOFF_BURNED or
     * HANDOFF_2FA_WRONG; Closed gives 403; anything else gives 401 HANDOFF_INVALID.
     */
    @PostMapping("/redeem")
    @Operation(summary = "Обменять код на сессию приложения (публично; код гасится)")
    public ResponseEntity<?> redeem(@RequestBody LoginHandoffService.RedeemRequest body,
                                    HttpServletRequest request) {
        LoginHandoffService.Redeemed result = service.redeem(body, request);
        if (result instanceof LoginHandoffService.Redeemed.SignedIn ok) {
            // LinkedHashMap is used rather than Map.of, which rejects null values; keys also come
            // out in insertion order.
            var payload = new java.util.LinkedHashMap<String, Object>();
            payload.put("success", true);
            payload.put("accessToken", ok.tokens().getAccessToken());
            payload.put("expiresIn", ok.tokens().getExpiresIn());
            payload.put("expiresAt", ok.tokens().getExpiresAt());
            payload.put("refreshToken", ok.tokens().getRefreshToken());
            payload.put("refreshExpiresIn", ok.tokens().getRefreshExpiresIn());
            payload.put("refreshExpiresAt", ok.tokens().getRefreshExpiresAt());
            payload.put("userId", ok.user().getId().toString());
            payload.put("firstName", LoginHandoffService.firstName(ok.user()));
            payload.put("deviceId", ok.deviceId());
            payload.put("appBaseUrl", ok.appBaseUrl());
            payload.put("apiBaseUrl", ok.apiBaseUrl());
            payload.put("appName", ok.appName());
            return noStore(HttpStatus.OK).body(payload);
        }
        if (result instanceof LoginHandoffService.Redeemed.TwoFactorRequired need) {
            return noStore(HttpStatus.OK)
                .body(Map.of("success", false, "requires2FA", true, "userId", need.userId()));
        }
        if (result instanceof LoginHandoffService.Redeemed.TwoFactorWrong wrong) {
            return noStore(HttpStatus.UNAUTHORIZED).body(new com.eldanix.payload.response.ApiErrorResponse(
                false, wrong.burned() ? "HANDOFF_BURNED" : "HANDOFF_2FA_WRONG", "ERR04"));
        }
        if (result instanceof LoginHandoffService.Redeemed.Closed) {
            return noStore(HttpStatus.FORBIDDEN).body(new com.eldanix.payload.response.ApiErrorResponse(
                false, "HANDOFF_ACCESS_CLOSED", "ERR_ACCESS_DISABLED"));
        }
        return noStore(HttpStatus.UNAUTHORIZED)
            .body(new com.eldanix.payload.response.ApiErrorResponse(false, "HANDOFF_INVALID", "ERR04"));
    }

    /**
     * Cache-Control: no-store keeps codes and tokens out of browser and proxy caches.
     */
    private static ResponseEntity.BodyBuilder noStore(HttpStatus status) {
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore());
    }

    private static ResponseEntity<?> tooMany() {
        return noStore(HttpStatus.TOO_MANY_REQUESTS)
            .body(new com.eldanix.payload.response.ApiErrorResponse(
                false, "HANDOFF_RATE_LIMIT", "ERR888"));
    }

    /**
     * The message becomes the error text; ERR04 is the same code used for invalid codes.
     */
    private static ResponseEntity<?> badRequest(String message) {
        return noStore(HttpStatus.BAD_REQUEST)
            .body(new com.eldanix.payload.response.ApiErrorResponse(false, message, "ERR04"));
    }

    /**
     * A null body yields null for every key, which is how endpoints with an optional body pass
     * absent fields on.
     */
    private static String value(Map<String, String> body, String key) {
        return body == null ? null : body.get(key);
    }

    private static String cookie(HttpServletRequest request, String name) {
        // getCookies returns null, not an empty array, when the request has no cookies. If a name
        // appears twice, the first cookie wins.
        if (request.getCookies() == null) return null;
        return Arrays.stream(request.getCookies()).filter(cookie -> name.equals(cookie.getName()))
            .map(Cookie::getValue).findFirst().orElse(null);
    }

    /**
     * Домен, с которого пришёл запрос к API — для host-relative ссылки входа:
     * {@code X-Forwarded-Host}, а если его нет — {@code Host}.
     */
    static String forwardedHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-Host");
        // Example: "X-Forwarded-Host: first, second" gives "first". A blank header falls back to
        // Host, which may itself be null.
        if (forwarded != null && !forwarded.isBlank()) {
            // Несколько хопов: крайний слева — то, что видел первый прокси.
            return forwarded.split(",")[0].trim();
        }
        return request.getHeader("Host");
    }
}
