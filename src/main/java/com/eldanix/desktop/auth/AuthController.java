/*
 * Exposes desktop-profile HTTP endpoints under /desktop/auth-data. They start and poll external
 * OAuth sign-in, redeem a web handoff code, log in with credentials, and read, switch, delete or
 * log out of stored per-server auth records. The OAuth and handoff handlers hand their service's
 * return value straight back with 200. The credential, read, delete, switch and logout handlers
 * catch any exception, log it and turn it into a 500 ApiErrorResponse with an error code specific
 * to that handler. Credential login also writes login_start and login_end events through the sync
 * event logger, with the login masked by maskLogin.
 */
package com.eldanix.desktop.auth;

import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.oauth.DesktopGoogleOAuthClientDtos;
import com.eldanix.desktop.oauth.DesktopGoogleOAuthClientService;
import com.eldanix.desktop.sync.DesktopSyncEventLogger;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.request.AuthDataRequest;
import com.eldanix.payload.response.ApiErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-контроллер для выполнения аутентификации Desktop и получения аутентификационных данных.
 */
@RestController
@RequestMapping("/desktop/auth-data")
@Profile("desktop")
@Tag(name = "DesktopAuth", description = "Authentication endpoints for Desktop mode")
public class AuthController {

    /**
     * Backs every endpoint that logs in with credentials or reads, switches, deletes or logs out
     * of a stored auth record.
     */
    private final AuthDataService authDataService;
    private final ExternalConfig externalConfig;
    private final LoggingService loggingService;
    /**
     * Serves both the "google" and the "apple" flows; the provider is chosen by the string passed
     * to start.
     */
    private final DesktopGoogleOAuthClientService desktopGoogleOAuthClientService;
    /**
     * Receives the login_start and login_end events written by authenticate.
     */
    private final DesktopSyncEventLogger syncEventLogger;

    /** Необязательный бин — может отсутствовать в контексте. */
    @Autowired
    private ObjectProvider<DesktopHandoffService> desktopHandoffService;

    /**
     * The handoff provider is field-injected on its own, so it is not part of this constructor.
     */
    @Autowired
    public AuthController(AuthDataService authDataService, ExternalConfig externalConfig,
            LoggingService loggingService, DesktopGoogleOAuthClientService desktopGoogleOAuthClientService,
            DesktopSyncEventLogger syncEventLogger) {
        this.authDataService = authDataService;
        this.externalConfig = externalConfig;
        this.loggingService = loggingService;
        this.desktopGoogleOAuthClientService = desktopGoogleOAuthClientService;
        this.syncEventLogger = syncEventLogger;
    }

    /**
     * nativeCallback is false when omitted, and a missing serverUrl is passed on as null.
     */
    @GetMapping("/google/start")
    public ResponseEntity<?> startGoogle(
            @RequestParam(value = "serverUrl", required = false) String serverUrl,
            @RequestParam(value = "nativeCallback", required = false, defaultValue = "false") boolean nativeCallback) {
        return ResponseEntity.ok(desktopGoogleOAuthClientService.start(serverUrl, "google", nativeCallback));
    }

    /**
     * Same as the Google start, but passes provider "apple" and an optional ref to the
     * four-argument start overload.
     */
    @GetMapping("/apple/start")
    public ResponseEntity<?> startApple(
            @RequestParam(value = "serverUrl", required = false) String serverUrl,
            @RequestParam(value = "nativeCallback", required = false, defaultValue = "false") boolean nativeCallback,
            @RequestParam(value = "ref", required = false) String ref) {
        return ResponseEntity.ok(desktopGoogleOAuthClientService.start(serverUrl, "apple", nativeCallback, ref));
    }

    @GetMapping("/apple/native/start")
    public ResponseEntity<?> startAppleNative(@RequestParam(value = "serverUrl", required = false) String serverUrl) {
        return ResponseEntity.ok(desktopGoogleOAuthClientService.startAppleNative(serverUrl));
    }

    @PostMapping("/apple/native/complete")
    public ResponseEntity<?> completeAppleNative(@RequestBody DesktopGoogleOAuthClientDtos.AppleNativeCompleteRequest req) {
        return ResponseEntity.ok(desktopGoogleOAuthClientService.completeAppleNative(req));
    }

    /**
     * clientState is a required parameter, so Spring rejects a request without it before this
     * method runs.
     */
    @GetMapping("/google/status")
    public ResponseEntity<?> googleStatus(@RequestParam("clientState") String clientState) {
        return ResponseEntity.ok(desktopGoogleOAuthClientService.status(clientState));
    }

    /**
     * Обмен одноразового Web→Desktop handoff-кода на локальную сессию. Наружу отдаёт только локальный
     * desktop-токен. Возвращает 404, если {@link DesktopHandoffService} недоступен.
     */
    @PostMapping("/handoff")
    public ResponseEntity<?> handoff(@RequestBody Map<String, String> body) {
        // getIfAvailable returns null instead of throwing when no DesktopHandoffService bean is
        // present.
        DesktopHandoffService service = desktopHandoffService.getIfAvailable();
        if (service == null) {
            return ResponseEntity.notFound().build();
        }
        // Missing body keys become null arguments. redeem reports failures inside its Result, so a
        // failed redeem still answers 200 and the client must read Result.status.
        return ResponseEntity.ok(
                service.redeem(body.get("serverUrl"), body.get("code"), body.get("twoFactorCode")));
    }

    @PostMapping("/google/confirm-2fa")
    public ResponseEntity<?> googleConfirm2fa(@RequestBody DesktopGoogleOAuthClientDtos.Confirm2FARequest req) {
        // Second step of an OAuth sign-in that asked for a two-factor code; both values come from
        // the request record.
        return ResponseEntity.ok(desktopGoogleOAuthClientService.confirmTwoFactor(req.clientState(), req.code()));
    }

    /**
     * Аутентифицироваться с сервером и сохранить полученный токен локально.
     *
     * @param authDataRequest Полезная нагрузка, содержащая URL сервера, логин и пароль
     * @return Аутентифицированные данные с токеном или сообщением об ошибке
     */
    @PostMapping("/authenticate")
    @Operation(summary = "Authenticate with server", 
               description = "Authenticates with the given server URL using provided credentials and stores the token locally.")
    public ResponseEntity<Object> authenticate(@Valid @RequestBody AuthDataRequest authDataRequest) {
        // The start event is recorded before the attempt, so a failed login still has a matching
        // start event.
        syncEventLogger.record(
            "login_start",
            authDataRequest.getServerUrl(),
            Map.of("login", maskLogin(authDataRequest.getLogin()))
        );
        try {
            // Any exception thrown here skips the success logging and goes to the catch below.
            AuthData authData = authDataService.authenticateAndSave(
                authDataRequest.getServerUrl(),
                authDataRequest.getLogin(),
                authDataRequest.getPassword()
            );
            loggingService.logInfo("Authentication successful for server: " + authDataRequest.getServerUrl() + " user: " + authData.getLogin());
            // Map.of rejects null values, so this event is built only after authenticateAndSave
            // has returned.
            syncEventLogger.record(
                "login_end",
                authData.getServerUrl(),
                Map.of("success", true, "userId", authData.getUserId(), "login", maskLogin(authData.getLogin()))
            );
            return ResponseEntity.ok(authData);
        } catch (Exception e) {
            // Whatever the exception type, the client gets 500 with ERR_AUTH; only the login_end
            // event keeps the exception's simple class name.
            loggingService.logException(e);
            // An absent exception message is replaced by an empty string because Map.of does not
            // accept null values.
            syncEventLogger.record(
                "login_end",
                authDataRequest.getServerUrl(),
                Map.of(
                    "success", false,
                    "error", e.getClass().getSimpleName(),
                    "message", e.getMessage() == null ? "" : e.getMessage()
                )
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Error during authentication: " + e.getMessage(), "ERR_AUTH"));
        }
    }

    private static String maskLogin(String login) {
        if (login == null || login.isBlank()) {
            return "";
        }
        String trimmed = login.trim();
        int at = trimmed.indexOf('@');
        if (at > 1) {
            return trimmed.substring(0, Math.min(2, at)) + "***" + trimmed.substring(at);
        }
        if (trimmed.length() <= 2) {
            return "***";
        }
        return trimmed.substring(0, 2) + "***";
    }

    /**
     * Legacy-совместимый маршрут аутентификационных данных:
     * если передан {@code serverUrl}, использует логику конкретного сервера;
     * иначе возвращает первый локальный аутентифицированный аккаунт (или 404, если они не найдены).
     *
     * @param serverUrl URL сервера (необязательно)
     * @return 200 OK с данными аутентификации или 404, если не выполнен вход пользователем
     */
    @GetMapping
    public ResponseEntity<Object> getAuthDataLegacy(@RequestParam(value = "serverUrl", required = false) String serverUrl) {
        // A non-blank serverUrl delegates to getAuthData, so the response then matches /get,
        // including its 404 and 500 bodies.
        if (serverUrl != null && !serverUrl.isBlank()) {
            return getAuthData(serverUrl);
        }
        // Unlike /get, this branch has no try/catch, so an exception here goes to Spring's default
        // handling. The first element of the list is returned; this code does not check which
        // account is active.
        List<AuthData> all = authDataService.getAllAuthData();
        if (all.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false,
                    "No authenticated desktop accounts found", "ERR_NOT_FOUND"));
        }
        return ResponseEntity.ok(all.get(0));
    }

    /**
     * Получает сохраненные аутентификационные данные (токен, логин и т.д.) для данного сервера.
     *
     * @param serverUrl URL сервера, для которого извлекаются аутентификационные данные
     * @return Аутентифицированные данные или сообщение об ошибке
     */
    @GetMapping("/get")
    @Operation(summary = "Get auth data", 
               description = "Retrieves stored authentication data (token, login, etc.) for a given server.")
    public ResponseEntity<Object> getAuthData(@RequestParam("serverUrl") String serverUrl) {
        try {
            Optional<AuthData> authData = authDataService.getAuthData(serverUrl);
            // The type witness makes map yield ResponseEntity<Object>, so orElseGet can supply the
            // error body as the same type.
            return authData.<ResponseEntity<Object>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                        "Authentication data not found for server: " + serverUrl, "ERR_NOT_FOUND")));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Error fetching auth data: " + e.getMessage(), "ERR_INTERNAL"));
        }
    }

    /**
     * Удаляет сохраненные аутентификационные данные для данного сервера.
     *
     * @param serverUrl URL сервера, чьи аутентификационные данные нужно удалить
     * @return OK или сообщение об ошибке
     */
    @DeleteMapping("/delete")
    @Operation(summary = "Delete auth data", 
               description = "Deletes stored authentication data for a given server.")
    public ResponseEntity<Object> deleteAuthData(@RequestParam("serverUrl") String serverUrl) {
        try {
            // On success the body is a plain string, not JSON. What happens when no record exists
            // for serverUrl is decided by the service.
            authDataService.deleteAuthData(serverUrl);
            return ResponseEntity.ok("Authentication data deleted.");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Error deleting authentication data: " + e.getMessage(), "ERR_DELETE"));
        }
    }

    /**
     * Переключает активный desktop-контекст на уже аутентифицированный аккаунт для данного URL сервера.
     *
     * @param serverUrl URL сервера, для которого нужно выбрать активный аккаунт
     * @return Активный auth-контекст или 404, если подходящего аккаунта нет
     */
    @PostMapping("/switch")
    @Operation(summary = "Switch active desktop auth data",
               description = "Marks an already authenticated server account as the active desktop auth context.")
    public ResponseEntity<Object> switchAuthData(@RequestParam("serverUrl") String serverUrl) {
        try {
            // An empty Optional means no authenticated account exists for this server, and the
            // endpoint answers 404 rather than 500.
            Optional<AuthData> authData = authDataService.switchActiveAuthenticatedAuthData(serverUrl);
            if (authData.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                        "Authenticated desktop account not found for server: " + serverUrl,
                        "ERR_NOT_FOUND"));
            }

            AuthData active = authData.get();
            // LinkedHashMap keeps serverUrl, login and userId in that order in the JSON. A null
            // login or userId is left out rather than written as null, and no token is put in this
            // body.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("serverUrl", active.getServerUrl());
            if (active.getLogin() != null) {
                body.put("login", active.getLogin());
            }
            if (active.getUserId() != null) {
                body.put("userId", active.getUserId());
            }
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Error switching active auth data: " + e.getMessage(),
                    "ERR_SWITCH_ACTIVE"));
        }
    }

    /**
     * Логаутится с данного сервера, инвалидируя сохраненный токен.
     *
     * @param serverUrl URL сервера, с которого нужно выйти
     * @return OK или сообщение об ошибке
     */
    @PostMapping("/logout")
    @Operation(summary = "Logout", 
               description = "Logs out from the given server by invalidating stored token.")
    public ResponseEntity<Object> logout(@RequestParam("serverUrl") String serverUrl) {
        try {
            // The success log line is written only if the service call returns without throwing.
            authDataService.logout(serverUrl);
            loggingService.logInfo("Logged out successfully from server: " + serverUrl);
            return ResponseEntity.ok("Logged out successfully.");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false,
                    "Error during logout: " + e.getMessage(), "ERR_LOGOUT"));
        }
    }

    /**
     * Получает текущий режим Desktop (local или server).
     *
     * @return Режим Desktop в формате {@code "local"} или {@code "server"}
     */
    @GetMapping("/current-mode")
    @Operation(summary = "Get current desktop mode", 
               description = "Returns the current running mode (local or server) of the desktop application.")
    public ResponseEntity<Object> getCurrentMode() {
        // The configured mode string is returned as-is; nothing here checks that it is "local" or
        // "server".
        String mode = externalConfig.getMode();
        return ResponseEntity.ok(mode);
    }
}
