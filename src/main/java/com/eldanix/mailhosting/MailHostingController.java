/*
 * Exposes the HTTP API for nickname registration and hosted mailboxes, active only under the
 * server profile, and leaves each decision to MailHostingService. The public registration
 * endpoints serve the config, nick and recovery-email checks, the robot challenge and the
 * recovery-link pages, and the two checks are throttled per client IP. The authenticated endpoints
 * create, retry and manage the caller's mailbox and recovery email, and one admin endpoint returns
 * the registration journal. Any MailHostingException thrown by these handlers becomes an
 * ApiErrorResponse whose HTTP status comes from its error code.
 */
package com.eldanix.mailhosting;

import com.eldanix.appstore.RequireAdmin;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UserService;

import io.jsonwebtoken.Claims;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@Tag(name = "Mail hosting", description = "Регистрация по нику и ящик на домене узла")
public class MailHostingController {

    private final MailHostingService service;
    private final UserService users;
    private final PasswordEncoder passwords;

    /** Лимит проверок ника и запасной почты с одного IP: в минуту и в час. */
    private final RequestBudget checksPerMinute = new RequestBudget(30, 60_000L, Clock.systemUTC());
    private final RequestBudget checksPerHour = new RequestBudget(300, 3_600_000L, Clock.systemUTC());

    public MailHostingController(MailHostingService service, UserService users, PasswordEncoder passwords) {
        this.service = service;
        this.users = users;
        this.passwords = passwords;
    }

    /**
     * Throws CHECK_RATE_LIMITED (429) when either budget refuses the IP. The minute budget is
     * asked first and the || short-circuits, so a request refused by it never touches the hourly
     * budget. A request that passes the minute check but fails the hourly one has still taken from
     * the minute budget.
     */
    private void spendCheck(HttpServletRequest request) {
        String ip = service.clientIp(request);
        if (!checksPerMinute.tryTake(ip) || !checksPerHour.tryTake(ip)) {
            throw new MailHostingException(MailHostingErrorCode.CHECK_RATE_LIMITED);
        }
    }

    // ---- Публичные эндпоинты регистрации (/v1/register/mailbox/*) ----

    @GetMapping("/v1/register/mailbox/config")
    @Operation(summary = "Включена ли регистрация по нику и по каким правилам")
    public ResponseEntity<Map<String, Object>> config() {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.config());
    }

    @GetMapping("/v1/register/mailbox/check")
    @Operation(summary = "Свободен ли ник — подсказка во время ввода, не бронь")
    public ResponseEntity<Map<String, Object>> check(@RequestParam("nick") String nick, HttpServletRequest request) {
        // The budget is charged before the service call, so a throttled caller gets 429 without
        // any nick lookup.
        spendCheck(request);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.check(nick));
    }

    @GetMapping("/v1/register/mailbox/check-email")
    @Operation(summary = "Принимает ли домен запасной почты письма и не опечатка ли это")
    public ResponseEntity<Map<String, Object>> checkEmail(@RequestParam("email") String email, HttpServletRequest request) {
        spendCheck(request);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.checkRecoveryEmail(email));
    }

    @GetMapping("/v1/register/mailbox/challenge")
    @Operation(summary = "Задача проверки «не робот» (протокол ALTCHA)")
    public ResponseEntity<Map<String, Object>> challenge() {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.challenge());
    }

    /**
     * GET только отрисовывает страницу подтверждения и сам ничего не делает;
     * подтверждение — отдельный POST с этой страницы.
     */
    @GetMapping(value = "/v1/register/mailbox/recovery/verify", produces = "text/html;charset=UTF-8")
    @Operation(summary = "Страница подтверждения запасной почты по ссылке из письма")
    public ResponseEntity<String> verifyPage(@RequestParam(value = "token", required = false) String token) {
        // A missing token is turned into an empty string, so confirmForm never receives null.
        return html(MailHostingPages.confirmForm(token == null ? "" : token));
    }

    @PostMapping(value = "/v1/register/mailbox/recovery/verify",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = "text/html;charset=UTF-8")
    @Operation(summary = "Подтвердить запасную почту по ссылке из письма")
    public ResponseEntity<String> verify(@RequestParam(value = "token", required = false) String token) {
        // Only CONFIRMED shows the success page. Every other outcome, including a null token
        // passed straight through, gets the same invalid page, so the response does not reveal
        // which check failed.
        var outcome = service.confirmRecoveryLink(token);
        return html(outcome == MailHostingService.LinkOutcome.CONFIRMED
                ? MailHostingPages.confirmed()
                : MailHostingPages.invalid());
    }

    private static ResponseEntity<String> html(String body) {
        // Shared by both verify endpoints. no-store keeps pages that carry a token out of caches,
        // and X-Robots-Tag noindex asks crawlers not to index them.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                // Токен в URL не должен уйти дальше через Referer.
                .header("Referrer-Policy", "no-referrer")
                .header("X-Robots-Tag", "noindex")
                .contentType(MediaType.parseMediaType("text/html;charset=UTF-8"))
                .body(body);
    }

    // ---- Ящик человека (/v1/mail-hosting/*, нужен обычный вход) ----

    @GetMapping("/v1/mail-hosting/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Ящик на домене узла у текущего человека")
    public ResponseEntity<Map<String, Object>> me(@CurrentUser UserPrincipal principal) {
        // Starts from a copy of the config map so the mailbox entry can be added without changing
        // the map that service.config() returned. LinkedHashMap keeps the config keys first, in
        // insertion order.
        Map<String, Object> out = new LinkedHashMap<>(service.config());
        // The mailbox key is present only when the caller already has a row; otherwise the
        // response is just the config.
        service.find(principal.getId()).ifPresent(row -> out.put("mailbox", MailHostingService.view(row)));
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
    }

    public record CreateMailboxRequest(String nick) {}

    /** Создание ящика для уже зарегистрированного человека. */
    @PostMapping("/v1/mail-hosting/mailbox")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Создать ящик на домене узла уже зарегистрированному человеку")
    public ResponseEntity<Map<String, Object>> create(@CurrentUser UserPrincipal principal,
                                                      @RequestBody CreateMailboxRequest body,
                                                      HttpServletRequest request) {
        User user = users.findUserOrThrow(principal.getId());
        // A missing body is passed on as a null nick, so createForUser decides how to reject it.
        // The caller's IP and User-Agent are passed along as well.
        HostedMailbox row = service.createForUser(user, body == null ? null : body.nick(), info(request));
        return ResponseEntity.ok(Map.of("mailbox", MailHostingService.view(row)));
    }

    /** Повтор для тех, у кого создание или подключение упало посреди. */
    @PostMapping("/v1/mail-hosting/mailbox/retry")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Повторить создание и подключение ящика после сбоя")
    public ResponseEntity<Map<String, Object>> retry(@CurrentUser UserPrincipal principal,
                                                     HttpServletRequest request) {
        User user = users.findUserOrThrow(principal.getId());
        // Takes no body: only the user and the request info reach service.retry.
        HostedMailbox row = service.retry(user, info(request));
        return ResponseEntity.ok(Map.of("mailbox", MailHostingService.view(row)));
    }

    public record RecoveryCodeRequest(String code) {}

    @PostMapping("/v1/mail-hosting/recovery/confirm")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Подтвердить запасную почту кодом из письма")
    public ResponseEntity<Map<String, Object>> confirm(@CurrentUser UserPrincipal principal,
                                                       @RequestBody RecoveryCodeRequest body) {
        // A null body becomes a null code, which confirmRecovery then judges.
        HostedMailbox row = service.confirmRecovery(principal.getId(), body == null ? null : body.code());
        return ResponseEntity.ok(Map.of("mailbox", MailHostingService.view(row)));
    }

    @PostMapping("/v1/mail-hosting/recovery/resend")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Прислать код подтверждения запасной почты ещё раз")
    public ResponseEntity<Map<String, Object>> resend(@CurrentUser UserPrincipal principal) {
        // Returns a fixed success flag rather than the mailbox view. Any refusal from
        // resendRecoveryCode reaches the client through the exception handler.
        service.resendRecoveryCode(principal.getId());
        return ResponseEntity.ok(Map.of("success", true));
    }

    public record RecoveryEmailRequest(String email, String password) {}

    /** Смена запасной почты требует повторного ввода текущего пароля. */
    @PostMapping("/v1/mail-hosting/recovery/email")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Сменить запасную почту: нужен текущий пароль, новую надо подтвердить")
    public ResponseEntity<Map<String, Object>> changeRecoveryEmail(@CurrentUser UserPrincipal principal,
                                                                   @RequestBody RecoveryEmailRequest body) {
        User user = users.findUserOrThrow(principal.getId());
        String given = body == null ? null : body.password();
        // The password is checked before the service is called. A wrong, empty or missing
        // password, or an account with no stored password, gets PASSWORD_REQUIRED (403) and the
        // recovery email stays unchanged. The null and empty tests come first, so matches is only
        // called with two non-null values.
        if (user.getPassword() == null || given == null || given.isEmpty()
                || !passwords.matches(given, user.getPassword())) {
            throw new MailHostingException(MailHostingErrorCode.PASSWORD_REQUIRED);
        }
        HostedMailbox row = service.changeRecoveryEmail(principal.getId(), body == null ? null : body.email());
        return ResponseEntity.ok(Map.of("mailbox", MailHostingService.view(row)));
    }

    // ---- Журнал для админки (/data/auth/admin/*) ----

    @GetMapping("/data/auth/admin/api/mail-hosting/registrations")
    @RequireAdmin
    @Operation(summary = "Журнал регистраций по нику")
    public ResponseEntity<?> journal(HttpServletRequest request,
                                     @RequestParam(name = "limit", defaultValue = "200") int limit) {
        // On top of @RequireAdmin, the handler requires a Claims object in the request attribute
        // named claims, and its typ claim must equal ADMIN ignoring case. Anything else gets 401
        // with ERR_UNAUTHORIZED.
        var claims = (Claims) request.getAttribute("claims");
        if (claims == null || !"ADMIN".equalsIgnoreCase(claims.get("typ", String.class))) {
            return ResponseEntity.status(401)
                    .body(new ApiErrorResponse(false,
                            "Admin authentication required", "ERR_UNAUTHORIZED"));
        }
        // The limit is capped at 1000: limit=5000 fetches 1000 rows, and with no parameter the
        // default asks for 200.
        List<MailHostingRegistrationLog> rows = service.journal(Math.min(limit, 1000));
        return ResponseEntity.ok(rows);
    }

    /** Единый вид ошибки: код ошибки и как код, и как текст. */
    @ExceptionHandler(MailHostingException.class)
    public ResponseEntity<ApiErrorResponse> handle(MailHostingException e) {
        return response(e);
    }

    /** Ответ для ошибки; HTTP-статус берётся из её кода. */
    public static ResponseEntity<ApiErrorResponse> response(MailHostingException e) {
        // The code's name fills both the message and the error-code fields; for example,
        // NICK_TAKEN gives 409 with NICK_TAKEN in both. Because the method is static, it can build
        // this response without a controller instance.
        return ResponseEntity.status(e.code().status())
                .body(new ApiErrorResponse(false, e.code().name(), e.code().name()));
    }

    private MailHostingService.RequestInfo info(HttpServletRequest request) {
        // Pairs the client IP, resolved by the same service method the check throttle uses, with
        // the User-Agent header, which is null when the client sends none.
        return new MailHostingService.RequestInfo(
                service.clientIp(request),
                request.getHeader("User-Agent")
        );
    }
}
