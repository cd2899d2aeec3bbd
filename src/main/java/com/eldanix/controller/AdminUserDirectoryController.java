/*
 * Serves the admin-only REST endpoints for browsing the install's users and acting on them, and is
 * active only under the "server" profile. Every public handler first calls isAdmin on the
 * request's "claims" attribute and returns 401 when that check fails; unexpected exceptions go
 * through failed, which logs them and returns 500 with an endpoint-specific code. Read endpoints
 * hand their parameters to AdminUserDirectoryService and return its maps as they are. Mutating
 * actions load or change the User, end sessions through revokeAllSessions where needed, and then
 * write an audit entry through recordAdminOp. Optional collaborators may be absent, so each
 * handler checks for them and answers with 503, "supported": false, or a skipped step.
 */
package com.eldanix.controller;

import com.eldanix.accountretention.AccountRetentionService;
import com.eldanix.appstore.RequireAdmin;
import com.eldanix.config.AdminOpsAuditService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.payload.request.PasswordRequest;
import com.eldanix.payload.request.PasswordRules;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AdminUserDirectoryService;
import com.eldanix.service.ContactBackfillService;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.UserService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin directory of people plus the admin actions on them: resend password-reset link,
 * set password (revokes all sessions), confirm email, block and unblock, delete with a
 * 30-day export window, revoke all sessions while keeping the account, edit basic profile
 * fields, and the audit feed.
 * <p>
 * Admin must never learn the resulting password. It is never returned or logged.
 */
@RestController
@RequestMapping("/data/auth/admin/api/users")
@Profile("server")
@RequireAdmin
@RequiredArgsConstructor
public class AdminUserDirectoryController {

    /**
     * Builds the maps for summary, list, failed logins, the audit feed and the user card; the
     * controller only caps some paging values before calling it.
     */
    private final AdminUserDirectoryService directoryService;
    /**
     * Used directly for id lookups in recovery, set-password, confirm-email and block; profile
     * edits and deletion go through userService instead.
     */
    private final UserRepository userRepository;
    private final UserService userService;
    private final LoggingService loggingService;
    /**
     * Used only by the mutual-contacts backfill endpoint.
     */
    private final ContactBackfillService contactBackfillService;

    /**
     * The beans from here on are not final, so the Lombok constructor does not take them; Spring
     * field-injects them and leaves them null when no bean exists, which is why every use checks
     * for null.
     */
    @Autowired(required = false)
    private AdminOpsAuditService adminOpsAuditService;
    @Autowired(required = false)
    private EmailNotificationService emailNotificationService;
    @Autowired(required = false)
    private com.eldanix.service.PasswordResetTokens passwordResetTokens;
    @Autowired(required = false)
    private com.eldanix.config.FrontendEnvConfigService frontendEnvConfigService;
    @Autowired(required = false)
    private com.eldanix.security.RefreshTokenService refreshTokenService;
    @Autowired(required = false)
    private com.eldanix.security.TokenBlacklistService tokenBlacklistService;
    @Autowired(required = false)
    private com.eldanix.audit.AuditHashingService auditHashingService;
    @Autowired(required = false)
    private com.eldanix.repository.WorkspaceRepository workspaceRepository;
    /**
     * When this is null, delete answers 503 before it touches the account.
     */
    @Autowired(required = false)
    private com.eldanix.accountretention.AccountRetentionService accountRetentionService;

    // Admin · Users — cards + active sessions

    @GetMapping("/summary")
    @Operation(summary = "Сводка по людям установки")
    public ResponseEntity<?> summary(HttpServletRequest request) {
        // A missing claims attribute or a typ claim other than ADMIN yields 401 ERR_UNAUTHORIZED
        // before the service is called.
        if (!isAdmin(request)) return unauthorized();
        try {
            return ResponseEntity.ok(directoryService.summary());
        } catch (Exception e) {
            return failed(e, "ERR_USERS_SUMMARY");
        }
    }

    @GetMapping
    @Operation(summary = "Список людей установки с поиском и фильтром по состоянию")
    public ResponseEntity<?> list(HttpServletRequest request,
                                  @RequestParam(name = "query", required = false) String query,
                                  @RequestParam(name = "status", required = false) String status,
                                  @RequestParam(name = "page", defaultValue = "0") int page,
                                  @RequestParam(name = "size", defaultValue = "50") int size) {
        if (!isAdmin(request)) return unauthorized();
        try {
            // Page size is capped at 200, so size=1000 becomes 200; page and any smaller size,
            // even zero or negative, reach the service unchanged.
            return ResponseEntity.ok(directoryService.list(query, status, page, Math.min(size, 200)));
        } catch (Exception e) {
            return failed(e, "ERR_USERS_LIST");
        }
    }

    @GetMapping("/security/failed-logins")
    @Operation(summary = "Неудачные попытки входа: откуда, к кому и сколько раз")
    public ResponseEntity<?> failedLogins(HttpServletRequest request,
                                          @RequestParam(name = "days", defaultValue = "7") int days,
                                          @RequestParam(name = "limit", defaultValue = "100") int limit) {
        if (!isAdmin(request)) return unauthorized();
        try {
            // The row limit is capped at 500, while days is passed on as given.
            return ResponseEntity.ok(directoryService.failedLogins(days, Math.min(limit, 500)));
        } catch (Exception e) {
            return failed(e, "ERR_FAILED_LOGINS");
        }
    }

    @GetMapping("/audit/integrity")
    @Operation(summary = "Проверка целостности цепочки аудита по пространствам")
    public ResponseEntity<?> auditIntegrity(HttpServletRequest request,
                                            @RequestParam(name = "lastLinks", defaultValue = "2000") int lastLinks) {
        if (!isAdmin(request)) return unauthorized();
        // Either bean missing gives 200 with supported=false and an empty scope list, not an
        // error.
        if (auditHashingService == null || workspaceRepository == null) {
            return ResponseEntity.ok(Map.of("supported", false, "scopes", List.of()));
        }
        try {
            List<Map<String, Object>> scopes = new ArrayList<>();
            boolean allOk = true;
            // A positive lastLinks limits each workspace check to the tail of its chain; zero or a
            // negative value checks every chain from sequence 1.
            boolean partial = lastLinks > 0;
            long totalChecked = 0;
            // Only workspaces not marked deleted are verified.
            for (com.eldanix.model.Workspace workspace : workspaceRepository.findAllByDeletedFalse()) {
                long lastSeq = auditHashingService.getLastSeqForWorkspace(workspace.getId());
                // With lastSeq=5000 and lastLinks=2000, fromSeq is 5000-2000+1=3001, so links 3001
                // to 5000 are checked; with lastSeq=150 the result would be -1849, so max clamps
                // it to 1 and the whole chain is checked.
                long fromSeq = partial ? Math.max(1, lastSeq - lastLinks + 1) : 1;
                com.eldanix.audit.AuditChainVerificationResult result =
                        auditHashingService.verifyWorkspace(workspace.getId(), fromSeq, Long.MAX_VALUE);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("workspaceId", workspace.getId());
                row.put("workspaceName", workspace.getName());
                row.put("ok", result.isOk());
                row.put("checked", result.getChecked());
                row.put("fromSeq", fromSeq);
                row.put("lastSeq", lastSeq);
                row.put("brokenAtSeq", result.getBrokenAtSeq());
                row.put("error", result.getError());
                scopes.add(row);
                // The top-level ok is true only if every workspace passed; with no workspaces it
                // stays true and checked stays 0.
                allOk = allOk && result.isOk();
                totalChecked += result.getChecked();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("supported", true);
            out.put("ok", allOk);
            out.put("partial", partial);
            // Returns the requested depth alongside partial, so the caller can see how far back
            // each chain was checked.
            out.put("lastLinks", lastLinks);
            out.put("checked", totalChecked);
            out.put("scopes", scopes);
            return ResponseEntity.ok(out);
        } catch (Exception e) {
            return failed(e, "ERR_AUDIT_INTEGRITY");
        }
    }

    // Admin · Audit tab

    @GetMapping("/audit/events")
    @Operation(summary = "Лента аудита с фильтрами по периоду, человеку, действию и значимости")
    public ResponseEntity<?> auditEvents(HttpServletRequest request,
                                         @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) Instant from,
                                         @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) Instant to,
                                         @RequestParam(required = false) UUID userId,
                                         @RequestParam(required = false) UUID workspaceId,
                                         @RequestParam(required = false) UUID itemId,
                                         @RequestParam(required = false) String action,
                                         @RequestParam(required = false) String outcome,
                                         @RequestParam(required = false) String query,
                                         @RequestParam(defaultValue = "0") int page,
                                         @RequestParam(defaultValue = "100") int size) {
        if (!isAdmin(request)) return unauthorized();
        try {
            // Unlike list, this passes page and size to the service with no cap.
            return ResponseEntity.ok(directoryService.auditFeed(from, to, userId, workspaceId, itemId, action, outcome, query, page, size));
        } catch (Exception e) {
            return failed(e, "ERR_AUDIT_EVENTS");
        }
    }

    @GetMapping("/audit/export")
    @Operation(summary = "Выгрузка ленты аудита в CSV")
    public ResponseEntity<?> auditExport(HttpServletRequest request,
                                         @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) Instant from,
                                         @RequestParam(required = false) @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME) Instant to,
                                         @RequestParam(required = false) UUID userId,
                                         @RequestParam(required = false) UUID workspaceId,
                                         @RequestParam(required = false) UUID itemId,
                                         @RequestParam(required = false) String action,
                                         @RequestParam(required = false) String outcome,
                                         @RequestParam(required = false) String query) {
        if (!isAdmin(request)) return unauthorized();
        try {
            // Asks for page 0 with size 5000, so the file holds at most what the service returns
            // for that one page.
            Map<String, Object> feed = directoryService.auditFeed(from, to, userId, workspaceId, itemId, action, outcome, query, 0, 5000);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> events = (List<Map<String, Object>>) feed.getOrDefault("events", List.of());
            // The header's column order must match the order of the appends below, since cells are
            // written by position only.
            StringBuilder csv = new StringBuilder("Когда,Кто,Действие,Исход,Тип,Объект,Идентификатор,Значимость,№\n");
            for (Map<String, Object> e : events) {
                // Each value goes through csvCell, cells are joined by commas and each row ends
                // with a newline.
                csv.append(csvCell(e.get("at"))).append(',')
                        .append(csvCell(e.get("userName"))).append(',')
                        .append(csvCell(e.get("action"))).append(',')
                        .append(csvCell(e.get("outcome"))).append(',')
                        .append(csvCell(e.get("itemType"))).append(',')
                        .append(csvCell(e.get("itemName"))).append(',')
                        .append(csvCell(e.get("itemId"))).append(',')
                        .append(csvCell(e.get("severity"))).append(',')
                        .append(csvCell(e.get("chainSeq"))).append('\n');
            }
            // The CSV is returned as a UTF-8 text/csv attachment named audit.csv, built wholly in
            // memory as one string.
            return ResponseEntity.ok()
                    .header("Content-Type", "text/csv; charset=UTF-8")
                    .header("Content-Disposition", "attachment; filename=\"audit.csv\"")
                    .body(csv.toString());
        } catch (Exception e) {
            return failed(e, "ERR_AUDIT_EXPORT");
        }
    }

    /**
     * A null becomes an empty cell; a value with a comma, quote or newline is wrapped in quotes
     * with inner quotes doubled, so Smith, John becomes "Smith, John" and say "hi" becomes "say
     * ""hi""".
     */
    private static String csvCell(Object value) {
        if (value == null) return "";
        String s = value.toString();
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    @GetMapping("/{userId}")
    @Operation(summary = "Карточка человека: сессии, устройства, приглашения, попытки входа")
    public ResponseEntity<?> detail(HttpServletRequest request, @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        try {
            Map<String, Object> detail = directoryService.detail(userId);
            // A null from the service means no such user and becomes 404; exceptions from the
            // service still become 500.
            if (detail == null) {
                return ResponseEntity.status(404).body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
            }
            return ResponseEntity.ok(detail);
        } catch (Exception e) {
            return failed(e, "ERR_USER_DETAIL");
        }
    }

    // действие: выслать восстановление пароля

    @PostMapping("/{userId}/password-recovery")
    @Operation(summary = "Отправить человеку ссылку восстановления пароля")
    public ResponseEntity<?> sendPasswordRecovery(HttpServletRequest request,
                                                  @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        // Both beans are needed to build and send the link; without them the call returns 503
        // before any lookup or token is issued.
        if (emailNotificationService == null || frontendEnvConfigService == null) {
            return ResponseEntity.status(org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "Mail is not configured", "ERR_MAIL_UNAVAILABLE"));
        }
        try {
            User user = userRepository.findById(userId).orElse(null);
            if (user == null) {
                return ResponseEntity.status(org.springframework.http.HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
            }
            // Uses the injected token bean when there is one, or else builds one over userService;
            // the value issue returns becomes the uuid query parameter of the link.
            String resetUuid = (passwordResetTokens != null
                    ? passwordResetTokens
                    : new com.eldanix.service.PasswordResetTokens(userService))
                    .issue(user);
            // The user is saved right after issue, so any change issue made to the entity is
            // stored before the mail is queued.
            userService.saveUser(user);
            // The link is delivered as a queued mail.
            String link = frontendEnvConfigService.getFrontendAppBaseUrl()
                    + "/recover-password?uuid=" + resetUuid;
            // Only the user id and the link are passed; the mail service resolves the recipient.
            emailNotificationService.enqueuePasswordResetEmail(user.getId(), link);
            loggingService.logInfo("Admin sent password recovery link to user " + userId);
            // Only success is audited here; a failure goes straight to failed with no audit entry,
            // unlike set-password.
            recordAdminOp("USER_PASSWORD_RECOVERY_SENT", userId, "SUCCESS", null);
            return ResponseEntity.ok(Map.of("success", true));
        } catch (Exception e) {
            return failed(e, "ERR_RECOVERY_SEND");
        }
    }

    // действие: назначить пароль — the admin never learns it; every session dies

    @PostMapping("/{userId}/password")
    @Operation(summary = "Назначить человеку пароль и оборвать все его сессии")
    public ResponseEntity<?> setPassword(HttpServletRequest request,
                                         @PathVariable UUID userId,
                                         @Valid @RequestBody PasswordRequest passwordRequest) {
        if (!isAdmin(request)) return unauthorized();
        // A null body gives a null password, which PasswordRules then judges; a rejected password
        // returns 400 before any lookup, so a bad password for an unknown id gives 400, not 404.
        String password = passwordRequest == null ? null : passwordRequest.getPassword();
        if (!PasswordRules.isAcceptable(password)) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "The password must contain 6\u201364 visible characters with no spaces.",
                    "ERR_WEAK_PASSWORD"));
        }
        try {
            Optional<User> found = userRepository.findById(userId);
            if (found.isEmpty()) {
                return ResponseEntity.status(org.springframework.http.HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
            }
            User user = found.get();
            // The admin's own account is refused with 403, matched by the token subject against
            // the user's email or nickname.
            if (isAdminsOwnAccount(request, user)) {
                return ResponseEntity.status(org.springframework.http.HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false,
                                "Change your own password the usual way",
                                "ERR_CANNOT_SET_OWN_PASSWORD"));
            }
            // Clear any pending reset token.
            user.setResetUuid(null);
            // The reset token is already cleared on this same entity, so setNewPassword gets the
            // user with it removed.
            userService.setNewPassword(user, password);
            // Sessions are revoked only after the new password is set; the count goes into the log
            // and the response, while the password appears in neither.
            int revoked = revokeAllSessions(userId);
            loggingService.logInfo("[admin] set password for userId=" + userId
                    + " revokedSessions=" + revoked);
            recordAdminOp("USER_PASSWORD_SET", userId, "SUCCESS", null);
            // The password is never returned and never logged.
            return ResponseEntity.ok(Map.of("success", true, "revokedSessions", revoked));
        } catch (Exception e) {
            // The failure audit records only the exception's simple class name, not its message.
            recordAdminOp("USER_PASSWORD_SET", userId, "FAILED", e.getClass().getSimpleName());
            return failed(e, "ERR_PASSWORD_SET");
        }
    }

    @PostMapping("/{userId}/confirm-email")
    @Operation(summary = "Отметить почту человека подтверждённой или снять отметку")
    public ResponseEntity<?> confirmEmail(HttpServletRequest request,
                                          @PathVariable UUID userId,
                                          @RequestParam(name = "confirmed", defaultValue = "true")
                                          boolean confirmed) {
        if (!isAdmin(request)) return unauthorized();
        try {
            Optional<User> found = userRepository.findById(userId);
            if (found.isEmpty()) {
                return ResponseEntity.status(org.springframework.http.HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
            }
            User user = found.get();
            // The confirmed flag defaults to true; passing confirmed=false removes the mark
            // instead.
            user.setConfirmed(confirmed);
            // Drop any pending confirmation link.
            user.setConfirmationUuid(null);
            userService.saveUser(user);
            loggingService.logInfo("[admin] set email confirmed=" + confirmed
                    + " for userId=" + userId);
            // The audit action name follows the direction of the change.
            recordAdminOp(confirmed ? "USER_EMAIL_CONFIRMED" : "USER_EMAIL_UNCONFIRMED",
                    userId, "SUCCESS", null);
            return ResponseEntity.ok(Map.of("success", true, "confirmed", confirmed));
        } catch (Exception e) {
            return failed(e, "ERR_EMAIL_CONFIRM");
        }
    }

    // действие: изменить поля профиля

    @PostMapping("/{userId}")
    @Operation(summary = "Изменить имя, ник, язык или часовой пояс человека")
    public ResponseEntity<?> edit(HttpServletRequest request,
                                  @PathVariable UUID userId,
                                  @RequestBody(required = false) Map<String, Object> updates) {
        if (!isAdmin(request)) return unauthorized();
        // A missing or empty body is refused with 400 ERR_EMPTY_UPDATE before any lookup.
        if (updates == null || updates.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "Nothing to change", "ERR_EMPTY_UPDATE"));
        }
        // Only these fields are passed on; any other keys are ignored.
        Map<String, Object> allowed = new LinkedHashMap<>();
        // Copies only the four listed keys in this fixed order; a key present with a null value is
        // still copied, so null can be passed on.
        for (String field : List.of("name", "nickname", "lang", "timeZone")) {
            if (updates.containsKey(field)) allowed.put(field, updates.get(field));
        }
        // A body such as {"email": "x"} leaves nothing allowed and gets 400
        // ERR_FIELD_NOT_EDITABLE.
        if (allowed.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "Only name, nickname, lang and timeZone can be changed here",
                    "ERR_FIELD_NOT_EDITABLE"));
        }
        try {
            // The audit entry and log line are written only after the update returns without
            // throwing.
            userService.updateUserProfile(userId, allowed);
            recordAdminOp("USER_PROFILE_EDITED", userId, "SUCCESS", null);
            loggingService.logInfo("[admin] edited userId=" + userId
                    + " fields=" + allowed.keySet());
            return ResponseEntity.ok(Map.of("success", true, "changed", allowed.keySet()));
        } catch (java.util.NoSuchElementException notFound) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        } catch (IllegalArgumentException taken) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "Nickname or username already in use", taken.getMessage()));
        } catch (Exception e) {
            return failed(e, "ERR_USER_EDIT");
        }
    }

    // действие: block disables access and revokes all sessions

    @PostMapping("/{userId}/block")
    @Operation(summary = "Заблокировать человека и оборвать все его сессии")
    public ResponseEntity<?> block(HttpServletRequest request, @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        // Block and unblock share setBlocked; only blocking revokes sessions.
        return setBlocked(userId, true);
    }

    @PostMapping("/{userId}/unblock")
    @Operation(summary = "Снять блокировку")
    public ResponseEntity<?> unblock(HttpServletRequest request, @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        return setBlocked(userId, false);
    }

    // действие: delete opens the export window

    @DeleteMapping("/{userId}")
    @Operation(summary = "Удалить учётку с 30-дневным окном выгрузки")
    public ResponseEntity<?> delete(HttpServletRequest request, @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        // Refused with 503 before anything changes, so no account is deleted without a retention
        // window.
        if (accountRetentionService == null) {
            return ResponseEntity.status(503).body(new ApiErrorResponse(false,
                    "Retention service unavailable", "ERR_RETENTION"));
        }
        // If deleteUser throws NoSuchElementException the response is 404 and no window opens; a
        // failure after deleteUser leaves the account deleted and returns 500 with a FAILED audit
        // entry.
        try {
            // 1. The account stops working now.
            userService.deleteUser(userId);
            // 2. The export window opens.
            AccountRetentionService.Window window = accountRetentionService.begin(userId);
            // 3. Sessions already issued are revoked.
            revokeAllSessions(userId);
            recordAdminOp("USER_DELETE_RETENTION", userId, "SUCCESS", null);
            // Map.of throws on a null value, so a window with no exportUntil or exportUrl would
            // end up in the generic 500 branch.
            return ResponseEntity.ok(Map.of(
                    "deleted", true,
                    "exportUntil", window.exportUntil(),
                    "exportUrl", window.exportUrl()));
        } catch (java.util.NoSuchElementException notFound) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        } catch (Exception e) {
            recordAdminOp("USER_DELETE_RETENTION", userId, "FAILED", e.getClass().getSimpleName());
            return failed(e, "ERR_USER_DELETE");
        }
    }

    // действие: revoke all sessions keeps the account

    @PostMapping("/{userId}/sessions/revoke")
    @Operation(summary = "Оборвать все сессии, не блокируя человека")
    public ResponseEntity<?> revokeSessions(HttpServletRequest request, @PathVariable UUID userId) {
        if (!isAdmin(request)) return unauthorized();
        try {
            // No user lookup happens here, so an unknown id still gets success with whatever count
            // the refresh-token service reports.
            int revoked = revokeAllSessions(userId);
            loggingService.logInfo("[admin] revoked all sessions for userId=" + userId);
            recordAdminOp("USER_SESSIONS_REVOKED", userId, "SUCCESS", null);
            return ResponseEntity.ok(Map.of("success", true, "revokedSessions", revoked));
        } catch (Exception e) {
            return failed(e, "ERR_SESSION_REVOKE");
        }
    }

    // internals

    private ResponseEntity<?> setBlocked(UUID userId, boolean blocked) {
        try {
            Optional<User> found = userRepository.findById(userId);
            if (found.isEmpty()) {
                return ResponseEntity.status(404).body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
            }
            User user = found.get();
            user.setAccessDisabled(blocked);
            // Unblocking sets accessDisabledAt to the epoch (new Date(0)) rather than null.
            user.setAccessDisabledAt(blocked ? new Date() : new Date(0));
            user.setUpdatedAt(new Date());
            // Saved straight through the repository with updatedAt set by hand, so userService is
            // not involved here.
            userRepository.save(user);
            // Blocking also ends all existing sessions.
            int revoked = blocked ? revokeAllSessions(userId) : 0;
            loggingService.logInfo("[admin] " + (blocked ? "blocked" : "unblocked")
                    + " userId=" + userId + " revokedSessions=" + revoked);
            recordAdminOp(blocked ? "USER_BLOCK" : "USER_UNBLOCK", userId, "SUCCESS", null);
            return ResponseEntity.ok(Map.of("success", true, "blocked", blocked,
                    "revokedSessions", revoked));
        } catch (Exception e) {
            return failed(e, "ERR_USER_BLOCK");
        }
    }

    /**
     * Revokes the user's refresh tokens and blacklists the issued access tokens; returns the
     * number of refresh tokens revoked.
     */
    private int revokeAllSessions(UUID userId) {
        // With no refresh-token service the count is 0, but the access-token blacklist is still
        // applied when that bean exists; the return value counts refresh tokens only.
        int revoked = refreshTokenService == null ? 0 : refreshTokenService.revokeAllForUser(userId);
        if (tokenBlacklistService != null) {
            tokenBlacklistService.blacklistAllTokensForUser(userId);
        }
        return revoked;
    }

    @PostMapping("/contacts/backfill-mutual")
    @Operation(summary = "Склеить адресные книги по существующим членствам пространств")
    public ResponseEntity<?> backfillMutualContacts(HttpServletRequest request,
                                                   @RequestParam(defaultValue = "true") boolean dryRun) {
        // dryRun defaults to true, so a plain POST only produces the report and dryRun=false is
        // needed to apply changes.
        if (!isAdmin(request)) return unauthorized();
        try {
            Map<String, Object> report = contactBackfillService.backfillMutualContacts(dryRun);
            // The action gets a _DRYRUN suffix for dry runs and is recorded with status OK and no
            // target user, unlike the SUCCESS status used elsewhere.
            recordAdminOp("CONTACTS_BACKFILL" + (dryRun ? "_DRYRUN" : ""), null, "OK", null);
            return ResponseEntity.ok(report);
        } catch (Exception e) {
            return failed(e, "ERR_CONTACTS_BACKFILL");
        }
    }

    /** Case-insensitive comparison of the token subject with the user's email and nickname. */
    private boolean isAdminsOwnAccount(HttpServletRequest request, User user) {
        // Reads the same claims attribute that isAdmin checks.
        io.jsonwebtoken.Claims claims = (io.jsonwebtoken.Claims) request.getAttribute("claims");
        String subject = claims == null ? null : claims.getSubject();
        // A missing or blank subject counts as not the admin's own account, so the action goes
        // ahead.
        if (subject == null || subject.isBlank()) return false;
        return subject.equalsIgnoreCase(user.getEmail())
                || subject.equalsIgnoreCase(user.getNickname());
    }

    private void recordAdminOp(String action, UUID targetUserId, String status, String error) {
        // Audit failures never fail the request.
        if (adminOpsAuditService == null) return;
        try {
            // The actor is always "godmode" and the target type USER; the null arguments leave the
            // other audit fields empty.
            adminOpsAuditService.log("godmode", action, "USER",
                    targetUserId == null ? null : targetUserId.toString(),
                    status, null, null, null, null, null, error);
        } catch (Exception skip) {
            // An audit failure is logged by class name only and swallowed, so the admin action it
            // follows still reports success.
            loggingService.logInfo("Admin op audit skipped: " + skip.getClass().getSimpleName());
        }
    }

    private boolean isAdmin(HttpServletRequest request) {
        io.jsonwebtoken.Claims claims = (io.jsonwebtoken.Claims) request.getAttribute("claims");
        // The typ claim is read as a String and compared without regard to case, so "admin" also
        // passes.
        return claims != null && "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
    }

    private ResponseEntity<ApiErrorResponse> unauthorized() {
        return ResponseEntity.status(401)
                .body(new ApiErrorResponse(false, "Admin authentication required", "ERR_UNAUTHORIZED"));
    }

    private ResponseEntity<ApiErrorResponse> failed(Exception e, String code) {
        // The full exception goes only to the log; the client gets the generic "Request failed"
        // message plus the code.
        loggingService.logException(e);
        return ResponseEntity.internalServerError()
                .body(new ApiErrorResponse(false, "Request failed", code));
    }
}
