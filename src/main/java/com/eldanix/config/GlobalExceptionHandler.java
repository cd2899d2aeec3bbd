/*
 * Turns exceptions thrown while handling a web request into HTTP responses, most of them an
 * ApiErrorResponse with success false, a message and a machine-readable code. Domain exceptions
 * for calendar, payments and mailbox carry an error-code enum, and a switch maps that code to a
 * status. Framework and security exceptions get fixed statuses, and many messages add the request
 * method and path through safeMethod and safeUri. The catch-all Exception handler first drops
 * client disconnects, then answers database query-budget overruns with 429, and only then logs and
 * reports the error. The helpers findCause and findSqlState walk the cause chain for the handlers
 * that need a nested cause.
 */
package com.eldanix.config;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.eldanix.calendar.CalendarError;
import com.eldanix.calendar.rooms.MeetingRoomBookingService;
import com.eldanix.desktop.support.DesktopUnexpectedErrorReporter;
import com.eldanix.diskguard.DiskGuardFrozenException;
import com.eldanix.exception.AliasAlreadyExistsException;
import com.eldanix.exception.AliasInvalidException;
import com.eldanix.exception.DesktopAuthPolicyException;
import com.eldanix.exception.StoryException;
import com.eldanix.log.LoggingService;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.metrics.db.DbQueryBudgetExceededException;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payments.PaymentsException;
import com.eldanix.scan.AttachmentScanBlockedException;
import com.eldanix.util.RequestPathUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.apache.catalina.connector.ClientAbortException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * GlobalExceptionHandler
 * - 예외 종류별로 알맞은 4xx/5xx 상태 코드를 반환
 * - ResponseStatusException -> 상태 보존
 * - NoResourceFoundException / NoHandlerFoundException -> 404 반환
 * - IllegalArgumentException -> 400 반환
 * - IllegalAccessException -> 403 반환
 * - UnexpectedRollbackException -> 로깅 및 500 반환
 * - Exception (catch-all) -> 로깅 및 500 반환
 *
 * 대부분의 핸들러는 메시지 안에 요청의 HTTP method 와 path 를 포함합니다.
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Used only by the IllegalArgumentException, UnexpectedRollbackException and catch-all
     * handlers; if logging itself throws, those handlers print the stack trace instead.
     */
    private final LoggingService loggingService;
    /**
     * Held as an ObjectProvider so the advice still starts when no reporter bean exists; it is
     * resolved per call in handleGlobalException, where getIfAvailable yields null in that case.
     */
    private final ObjectProvider<DesktopUnexpectedErrorReporter> desktopUnexpectedErrorReporter;

    /**
     * Both dependencies arrive through the constructor, and nothing else in the class changes
     * them.
     */
    public GlobalExceptionHandler(
            LoggingService loggingService,
            ObjectProvider<DesktopUnexpectedErrorReporter> desktopUnexpectedErrorReporter
    ) {
        this.loggingService = loggingService;
        this.desktopUnexpectedErrorReporter = desktopUnexpectedErrorReporter;
    }

    // ====== 첨부 스캔 차단 → 423 ======

    @org.springframework.web.bind.annotation.ExceptionHandler(AttachmentScanBlockedException.class)
    public ResponseEntity<ApiErrorResponse> handleAttachmentScanBlocked(
            final AttachmentScanBlockedException ex) {
        // Answers 423 Locked and takes the code from the exception itself, so each block reason
        // keeps its own code.
        return ResponseEntity.status(org.springframework.http.HttpStatus.LOCKED)
                .body(new ApiErrorResponse(false, ex.getMessage(), ex.code()));
    }

    // ====== 디스크 긴급 중단 → 423 Locked ======

    @org.springframework.web.bind.annotation.ExceptionHandler(DiskGuardFrozenException.class)
    public ResponseEntity<ApiErrorResponse> handleDiskGuardFrozen(final DiskGuardFrozenException ex) {
        // Same 423 status as a blocked attachment, but with one fixed code so clients can tell the
        // disk freeze apart.
        return ResponseEntity.status(org.springframework.http.HttpStatus.LOCKED)
                .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_DISK_GUARD_FROZEN"));
    }

    // ====== 클라이언트 연결 종료 → 응답 없음 ======

    @ResponseStatus(HttpStatus.NO_CONTENT)
    @org.springframework.web.bind.annotation.ExceptionHandler({
            // The handler body is empty and @ResponseStatus sets 204 with no body, since the
            // client is gone; the catch-all also finds these types when they arrive wrapped as a
            // cause.
            ClientAbortException.class,
            AsyncRequestNotUsableException.class,
            AsyncRequestTimeoutException.class
    })
    public void handleClientDisconnected(final Exception ex) {
        // 사용자가 수신을 중단하거나 파일 다운로드를 취소한 경우입니다.
        // 응답 본문을 쓰려고 하면 다시 예외가 발생하므로 본문 없이 종료합니다.
    }

    // ====== 캘린더 (CalendarError) → 오류 코드별 상태로 매핑 ======

    @org.springframework.web.bind.annotation.ExceptionHandler(CalendarError.class)
    public ResponseEntity<ApiErrorResponse> handleCalendarError(final CalendarError ex) {
        // Picks the status from the calendar error code; any code not listed falls to 400. For
        // example RSVP_TOKEN_EXPIRED gives 410 Gone and SUBSCRIPTION_REFRESH_TOO_SOON gives 429.
        final HttpStatus status = switch (ex.code()) {
            case EVENT_NOT_FOUND, ROOM_NOT_FOUND, INVITEE_NOT_FOUND,
                 MEETING_ROOM_NOT_FOUND -> HttpStatus.NOT_FOUND;
            case NOT_ORGANIZER, ROOM_FORBIDDEN, MEETING_ROOM_FORBIDDEN -> HttpStatus.FORBIDDEN;
            case EVENT_CANCELLED, INVITEE_ALREADY_RESPONDED -> HttpStatus.CONFLICT;
            case RSVP_TOKEN_EXPIRED -> HttpStatus.GONE;
            // 캘린더 구독 오류
            case SUBSCRIPTION_NOT_FOUND -> HttpStatus.NOT_FOUND;
            case SUBSCRIPTION_LIMIT -> HttpStatus.CONFLICT;
            case SUBSCRIPTION_REFRESH_TOO_SOON -> HttpStatus.TOO_MANY_REQUESTS;
            default -> HttpStatus.BAD_REQUEST;
        };
        // The message is left null and the enum name becomes the code, so clients must branch on
        // the code rather than on text.
        return ResponseEntity.status(status).body(
                new ApiErrorResponse(false, null, ex.code().name())
        );
    }

    /**
     * Returns a plain map instead of ApiErrorResponse so the 409 body can list every conflicting
     * booking under "busy".
     */
    @org.springframework.web.bind.annotation.ExceptionHandler(
            MeetingRoomBookingService.RoomBusyException.class)
    public ResponseEntity<java.util.Map<String, Object>> handleMeetingRoomBusy(
            final MeetingRoomBookingService.RoomBusyException ex) {
        // Each busy slot from the exception becomes one ordered map in the list; an empty busy
        // list still produces a 409 with an empty array.
        final java.util.List<java.util.Map<String, Object>> busy = new java.util.ArrayList<>();
        for (MeetingRoomBookingService.Busy b : ex.busy()) {
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("roomId", b.roomId());
            row.put("roomName", b.roomName());
            // A null start or end time stays null instead of failing on toInstant(); otherwise the
            // value is sent as an Instant.
            row.put("startAt", b.startAt() == null ? null : b.startAt().toInstant());
            row.put("endAt", b.endAt() == null ? null : b.endAt().toInstant());
            busy.add(row);
        }
        // LinkedHashMap keeps the keys in the order success, code, busy when the body is
        // serialized.
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("success", Boolean.FALSE);
        body.put("code", "MEETING_ROOM_BUSY");
        body.put("busy", busy);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    // ====== 결제 (PaymentsException) → 일관 포맷({@link ApiErrorResponse})으로 매핑 ======

    @org.springframework.web.bind.annotation.ExceptionHandler(PaymentsException.class)
    public ResponseEntity<ApiErrorResponse> handlePaymentsError(final PaymentsException ex) {
        // Maps the payments code to a status, defaulting to 400; for example
        // PAYMENTS_PROVIDER_FAILED gives 502 Bad Gateway.
        final HttpStatus status = switch (ex.code()) {
            case PAYMENTS_FORBIDDEN -> HttpStatus.FORBIDDEN;
            case PAYMENTS_ORDER_NOT_FOUND -> HttpStatus.NOT_FOUND;
            // A disabled feature or an unconfigured plan answers 501, which marks it as not
            // available rather than as a client mistake.
            case PAYMENTS_DISABLED, PAYMENTS_PLAN_NOT_CONFIGURED -> HttpStatus.NOT_IMPLEMENTED;
            case PAYMENTS_PROVIDER_FAILED -> HttpStatus.BAD_GATEWAY;
            default -> HttpStatus.BAD_REQUEST;
        };
        // Same body shape as the calendar handler: null message with the enum name as the code.
        return ResponseEntity.status(status).body(
                new ApiErrorResponse(false, null, ex.code().name())
        );
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(MailboxException.class)
    public ResponseEntity<ApiErrorResponse> handleMailboxError(final MailboxException ex) {
        // Maps each mailbox code to a status; every code not named in a case falls to 400.
        final HttpStatus status = switch (ex.code()) {
            case MAILBOX_ACCOUNT_NOT_FOUND,
                 MAILBOX_MESSAGE_NOT_FOUND,
                 MAILBOX_BODY_NOT_FOUND,
                 MAILBOX_ATTACHMENT_NOT_FOUND -> HttpStatus.NOT_FOUND;
            // Conflicts with existing state, including an unavailable disk, answer 409.
            case MAILBOX_ACCOUNT_CONFLICT,
                 MAILBOX_ACCOUNT_DISCONNECTED,
                 MAILBOX_EMAIL_IMMUTABLE,
                 MAILBOX_FOLDER_EXISTS,
                 MAILBOX_DISK_UNAVAILABLE -> HttpStatus.CONFLICT;
            // A missing credential key or an unsupported provider answers 501.
            case MAILBOX_CREDENTIAL_KEY_NOT_CONFIGURED,
                 MAILBOX_PROVIDER_NOT_SUPPORTED -> HttpStatus.NOT_IMPLEMENTED;
            case MAILBOX_ATTACHMENT_ACCESS_DENIED -> HttpStatus.FORBIDDEN;
            // Failures to sign in to the mail account answer 401 Unauthorized.
            case MAILBOX_AUTH_FAILED,
                 MAILBOX_APP_PASSWORD_REQUIRED,
                 MAILBOX_BASIC_AUTH_DISABLED,
                 MAILBOX_IMAP_DISABLED,
                 MAILBOX_WEB_LOGIN_REQUIRED -> HttpStatus.UNAUTHORIZED;
            // Failures while reaching the mail server, along with an unreadable stored credential,
            // answer 502 Bad Gateway.
            case MAILBOX_CONNECTION_FAILED,
                 MAILBOX_CONNECTION_REFUSED,
                 MAILBOX_CONNECTION_TIMEOUT,
                 MAILBOX_HOST_UNKNOWN,
                 MAILBOX_TLS_FAILED,
                 MAILBOX_CREDENTIAL_UNREADABLE -> HttpStatus.BAD_GATEWAY;
            // Oversized messages or attachments answer 413.
            case MAILBOX_MESSAGE_TOO_LARGE,
                 MAILBOX_ATTACHMENT_TOO_LARGE -> HttpStatus.PAYLOAD_TOO_LARGE;
            // A rate-limited send answers 429 so clients can back off.
            case MAILBOX_SEND_RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            default -> HttpStatus.BAD_REQUEST;
        };
        // Same body shape as the other domain handlers: null message with the enum name as the
        // code.
        return ResponseEntity.status(status).body(
                new ApiErrorResponse(false, null, ex.code().name())
        );
    }

    // ====== ResponseStatusException -> 상태 보존 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiErrorResponse> handleResponseStatusException(
            final ResponseStatusException ex, final HttpServletRequest request) {

        // HttpStatus.resolve returns null for a code with no enum constant, so a nonstandard code
        // such as 599 is answered as 500.
        HttpStatus status = HttpStatus.resolve(ex.getStatusCode().value());
        if (status == null) status = HttpStatus.INTERNAL_SERVER_ERROR;

        // A null or blank reason is replaced by the standard phrase, for example "Not Found" for
        // 404.
        String reason = (ex.getReason() != null && !ex.getReason().isBlank()) ? ex.getReason() : status.getReasonPhrase();

        // 요청한 메서드와 경로를 포함하여 나중에 진단할 수 있게 합니다.
        String msg = status.name() + ": " + safeMethod(request) + " " + safeUri(request);
        // For a 404 with no reason on GET /a, the message is "Not Found (NOT_FOUND: GET /a)",
        // where the path is what RequestPathUtil.forLog renders, and the code is ERR_NOT_FOUND
        // from codeForStatus.
        return errorResponse(status, reason + " (" + msg + ")", codeForStatus(status));
    }

    // ====== 자격 증명 오류 → 401 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(BadCredentialsException.class)
    public ResponseEntity<ApiErrorResponse> handleBadCredentials(final BadCredentialsException ex) {
        // The text is fixed and ignores the exception; ERR04 matches what codeForStatus gives for
        // 401.
        return errorResponse(HttpStatus.UNAUTHORIZED, "Invalid email or password", "ERR04");
    }

    // ====== 메서드 보안 접근 거부 → 403 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(AuthorizationDeniedException.class)
    public ResponseEntity<ApiErrorResponse> handleAuthorizationDenied(final AuthorizationDeniedException ex) {
        // Fixed 403 text that does not depend on the exception.
        return errorResponse(HttpStatus.FORBIDDEN, "No access to this resource", "ERR_FORBIDDEN");
    }

    // ====== 지원되지 않는 method -> 405 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiErrorResponse> handleMethodNotSupported(
            final HttpRequestMethodNotSupportedException ex, final HttpServletRequest request) {

        // Prefers the method the exception recorded and falls back to the request's method when it
        // is null.
        String method = ex.getMethod() != null ? ex.getMethod() : safeMethod(request);
        return errorResponse(HttpStatus.METHOD_NOT_ALLOWED, "METHOD_NOT_ALLOWED: " + method + " " + safeUri(request), "ERR_METHOD_NOT_ALLOWED");
    }

    // ====== 지원되지 않는 Content-Type -> 415 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ApiErrorResponse> handleUnsupportedMediaType(
            final HttpMediaTypeNotSupportedException ex, final HttpServletRequest request) {

        // The message always names application/json, whatever Content-Type the request actually
        // sent.
        return errorResponse(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                "UNSUPPORTED_MEDIA_TYPE: " + safeMethod(request) + " " + safeUri(request) +
                        " :: Content-Type must be application/json",
                "ERR_UNSUPPORTED_MEDIA_TYPE");
    }

    // ====== Accept 실패 -> 406 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    public ResponseEntity<ApiErrorResponse> handleNotAcceptable(
            final HttpMediaTypeNotAcceptableException ex, final HttpServletRequest request) {

        // 406 with the method and path so the failing endpoint can be seen in the message.
        return errorResponse(HttpStatus.NOT_ACCEPTABLE,
                "NOT_ACCEPTABLE: " + safeMethod(request) + " " + safeUri(request),
                "ERR_NOT_ACCEPTABLE");
    }

    // ====== 요청 값 검증 실패 -> 400 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiErrorResponse> handleValidationErrors(final MethodArgumentNotValidException ex, final HttpServletRequest request) {
        // 비밀번호 변경 경로의 검증 실패는 PASSWORD_VALIDATION_FAILED 코드로 구분합니다.
        String errorMessages = ex.getBindingResult().getFieldErrors().stream()
                .map(this::formatFieldError)
                .collect(Collectors.joining("; "));
        // Stays ERR_VALIDATION unless the URI ends with one of the two password paths.
        String code = "ERR_VALIDATION";
        // Reading the URI is wrapped so that any failure only keeps the default code and never
        // breaks the 400 response.
        try {
            if (request != null) {
                String uri = request.getRequestURI();
                // endsWith means any prefix matches, so both /api/v1/me/password and
                // /v1/me/password give PASSWORD_VALIDATION_FAILED.
                if (uri != null && (uri.endsWith("/v1/change-password") || uri.endsWith("/v1/me/password"))) {
                    code = "PASSWORD_VALIDATION_FAILED";
                }
            }
        } catch (Exception ignore) { /* best-effort */ }
        // With two field errors the message reads, for example, "Validation failed: email -> must
        // not be blank; name -> invalid"; the second field had no default message.
        ApiErrorResponse response =
                new ApiErrorResponse(false, "Validation failed: " + errorMessages, code);
        // Built directly rather than through errorResponse, so no Content-Type is forced here.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    // ====== 잘못된 요청 본문(JSON 구문 분석 오류) -> 400 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiErrorResponse> handleHttpMessageNotReadable(final HttpMessageNotReadableException ex) {
        // JSON 파싱 오류 메시지에는 입력 값이 포함될 수 있으므로
        // 클라이언트에는 문제가 된 필드 경로와 일반 오류 메시지만 반환합니다.
        String field = malformedBodyField(ex);
        // Without a path the client gets a generic text, and even with one only the field path is
        // shown, never the rejected input.
        String message = field == null
                ? "Request body is invalid or missing"
                : "Request body is invalid: unexpected value in '" + field + "'";
        ApiErrorResponse response =
                new ApiErrorResponse(false, message, "ERR_REQUEST_BODY");
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    /**
     * 본문 파싱 오류에서 문제가 된 필드 경로를 추출합니다.
     *
     * <p>원인이 Jackson {@link JsonMappingException} 이면 경로의 필드 이름과 배열 인덱스를
     * {@code a.b[0]} 형태로 이어 붙입니다.
     *
     * @param ex 본문 파싱 예외
     * @return 필드 경로, 위치 정보가 없으면 {@code null}
     */
    private static String malformedBodyField(final HttpMessageNotReadableException ex) {
        // Only the direct cause is inspected; a JsonMappingException nested deeper, or no cause at
        // all, yields null.
        Throwable cause = ex.getCause();
        if (!(cause instanceof JsonMappingException mapping)) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        // Field names are joined with dots and array indexes are appended in brackets. For
        // references items, index 0 and name, the path grows from "items" to "items[0]" to
        // "items[0].name".
        for (JsonMappingException.Reference ref : mapping.getPath()) {
            if (ref.getFieldName() != null) {
                if (!path.isEmpty()) {
                    path.append('.');
                }
                path.append(ref.getFieldName());
            } else if (ref.getIndex() >= 0) {
                path.append('[').append(ref.getIndex()).append(']');
            }
        }
        // An empty path, for example from a type error on the root value, becomes null, and the
        // caller then uses the generic message.
        return path.isEmpty() ? null : path.toString();
    }

    // ====== 잘못된 경로/쿼리 매개변수 유형 -> 400 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ApiErrorResponse> handleMethodArgumentTypeMismatch(final MethodArgumentTypeMismatchException ex, final HttpServletRequest request) {
        // 매개변수 이름, 입력 값, 예상 유형, 요청 메서드와 URI 를 메시지에 담아 반환합니다.
        String parameter = ex.getName() != null ? ex.getName() : "parameter";
        // The rejected value is echoed through toString, and a null value appears as the text
        // "null".
        String value = ex.getValue() != null ? ex.getValue().toString() : "null";
        // The simple class name is used, such as "Long", and "unknown" when the required type is
        // absent.
        String expected = ex.getRequiredType() != null ? ex.getRequiredType().getSimpleName() : "unknown";

        // For GET /events/abc bound to a Long id, the message ends "invalid 'id' value 'abc',
        // expected Long".
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                "BAD_REQUEST: " + safeMethod(request) + " " + safeUri(request) +
                        " :: invalid '" + parameter + "' value '" + value + "', expected " + expected,
                "ERR_BAD_REQUEST"
        );
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    /**
     * Handles a required query parameter that is absent from the request.
     */
    @org.springframework.web.bind.annotation.ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<ApiErrorResponse> handleMissingServletRequestParameter(
            final MissingServletRequestParameterException ex,
            final HttpServletRequest request
    ) {
        // 파라미터 누락을 500으로 내면 서버 버그처럼 보이므로 400 으로 응답합니다.
        // 클라이언트가 채워야 하는 입력임을 메시지로 드러냅니다.
        String parameter = ex.getParameterName() != null ? ex.getParameterName() : "parameter";
        // The parameter name comes from the exception and falls back to "parameter" when null.
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                "BAD_REQUEST: " + safeMethod(request) + " " + safeUri(request) +
                        " :: missing required request parameter '" + parameter + "'",
                "ERR_BAD_REQUEST"
        );
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    // ====== 멀티파트 요청 오류 -> 400 (크기 초과는 413) 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(MultipartException.class)
    public ResponseEntity<ApiErrorResponse> handleMultipartException(final MultipartException ex) {
        // 파트 헤더 한도 초과는 대개 너무 긴 파일 이름 때문이므로 별도 코드로 알려줍니다.
        if (looksLikeOversizedPartHeader(ex)) {
            // Checked before the size test, so an oversized part header is reported as a long file
            // name even if it arrives as a MaxUploadSizeExceededException.
            ApiErrorResponse tooLong = new ApiErrorResponse(
                    false,
                    "File name is too long for an upload request — shorten it and try again",
                    "ERR_NAME_TOO_LONG"
            );
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(tooLong);
        }
        // MaxUploadSizeExceededException is a subclass of MultipartException, so it arrives here
        // and is singled out for 413.
        if (ex instanceof MaxUploadSizeExceededException) {
            ApiErrorResponse tooLarge = new ApiErrorResponse(false, "File too large", "ERR_FILE_TOO_LARGE");
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(tooLarge);
        }
        // Every other multipart failure is reported as a request that is not multipart or lacks
        // the 'file' part.
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                "Request must be multipart/form-data with 'file' parameter",
                "ERR_NOT_MULTIPART"
        );
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    /**
     * 예외 체인의 메시지가 멀티파트 파트 헤더 한도 초과를 나타내면 {@code true}.
     */
    private static boolean looksLikeOversizedPartHeader(final MultipartException ex) {
        // Walks the exception and each cause, comparing lowercase text under Locale.ROOT so the
        // match does not depend on the server locale; throwables with a null message are skipped.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(java.util.Locale.ROOT);
                if (lower.contains("header section") || lower.contains("part headers")) {
                    return true;
                }
                if (t.getCause() == t) {
                    break;
                }
            }
        }
        return false;
    }

    // ====== 정적 리소스 / 핸들러 없음 -> 404 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ApiErrorResponse> handleNoResourceFound(
            final NoResourceFoundException ex, final HttpServletRequest request) {
        // An unmatched static resource answers 404 with the method and the path rendered by
        // safeUri.
        String msg = "NOT_FOUND: " + safeMethod(request) + " " + safeUri(request);
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, msg, "ERR_NOT_FOUND"));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiErrorResponse> handleNoHandlerFound(final NoHandlerFoundException ex) {
        // Takes the method and URL from the exception instead of the request, so this text does
        // not pass through RequestPathUtil.forLog.
        String msg = "NO_HANDLER: " + ex.getHttpMethod() + " " + ex.getRequestURL();
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, msg, "ERR_NOT_FOUND"));
    }

    // ====== 별칭 오류 -> 400 / 409 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(AliasInvalidException.class)
    public ResponseEntity<ApiErrorResponse> handleAliasInvalid(AliasInvalidException e) {
        // The exception message goes to the client unchanged with a 400 status.
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALIAS_INVALID"));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(AliasAlreadyExistsException.class)
    public ResponseEntity<ApiErrorResponse> handleAliasExists(AliasAlreadyExistsException e) {
        // A duplicate alias answers 409 Conflict with the exception's message.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALIAS_EXISTS"));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(DesktopAuthPolicyException.class)
    public ResponseEntity<ApiErrorResponse> handleDesktopAuthPolicyException(DesktopAuthPolicyException ex) {
        // 403, with both the message and the code supplied by the exception.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
    }

    // ====== 스토리 예외 -> 예외가 지정한 상태 (없으면 400) ======
    @org.springframework.web.bind.annotation.ExceptionHandler(StoryException.class)
    public ResponseEntity<ApiErrorResponse> handleStoryException(StoryException ex) {
        // The status comes from the exception and defaults to 400 when it is null; the code also
        // comes from the exception.
        HttpStatus status = ex.getStatus() == null ? HttpStatus.BAD_REQUEST : ex.getStatus();
        return ResponseEntity.status(status)
                .body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
    }

    // ====== 잘못된 인수 -> 400 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiErrorResponse> handleIllegalArgument(final IllegalArgumentException ex, final HttpServletRequest request) {
        // 예외를 로깅하고, 로깅이 실패하면 스택 트레이스를 출력합니다.
        try {
            // Argument errors are logged before the response is built, unlike most other 4xx
            // handlers here.
            loggingService.logException(ex);
        } catch (Exception logEx) {
            ex.printStackTrace();
        }

        // A null or blank message becomes "Illegal argument", so the text after "::" is never
        // empty.
        String detail = (ex.getMessage() != null && !ex.getMessage().isBlank()) ? ex.getMessage() : "Illegal argument";
        // The exception text reaches the client after the method and path.
        String msg = "BAD_REQUEST: " + safeMethod(request) + " " + safeUri(request) + " :: " + detail;
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, msg, "ERR_BAD_REQUEST"));
    }

    // ====== 액세스 예외 -> 403 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(IllegalAccessException.class)
    public ResponseEntity<ApiErrorResponse> handleIllegalAccess(final IllegalAccessException ex, final HttpServletRequest request) {
        // A null or blank message becomes "No access"; ERR403 matches what codeForStatus gives for
        // FORBIDDEN.
        String msg = (ex.getMessage() != null && !ex.getMessage().isBlank()) ? ex.getMessage() : "No access";
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, msg, "ERR403"));
    }

    // ====== 트랜잭션 롤백 발생 -> 500 반환 ======
    // 원인이 DB 쿼리 예산 초과이면 로깅 없이 429(ERR888)로 응답합니다.
    @org.springframework.web.bind.annotation.ExceptionHandler(UnexpectedRollbackException.class)
    public ResponseEntity<ApiErrorResponse> handleUnexpectedRollback(final UnexpectedRollbackException ex, final HttpServletRequest request) {
        // Searches the whole cause chain, so a budget overrun that forced the rollback answers 429
        // ERR888 and is not logged.
        DbQueryBudgetExceededException budgetExceeded = findCause(ex, DbQueryBudgetExceededException.class);
        if (budgetExceeded != null) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false, "Request was limited to protect database stability", "ERR888"));
        }
        // Every other rollback is logged, with the stack trace printed if logging fails.
        try {
            loggingService.logException(ex);
        } catch (Exception logEx) {
            ex.printStackTrace();
        }
        // The client sees only a generic text with method and path, code ERR03, and no detail from
        // the exception.
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                "An error occurred while processing the request. (" + safeMethod(request) + " " + safeUri(request) + ")",
                "ERR03"
        );
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    /**
     * 데이터 무결성 위반: SQLSTATE 22001(값이 너무 김)은 {@code 400 BAD_REQUEST},
     * 그 외에는 {@code 409 CONFLICT} 로 응답합니다.
     */
    @org.springframework.web.bind.annotation.ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiErrorResponse> handleDataIntegrityViolation(
            final DataIntegrityViolationException ex, final HttpServletRequest request) {

        // Uses the SQLState of the first SQLException in the cause chain, or null when there is
        // none.
        String sqlState = findSqlState(ex);
        // The constant sits on the left, so a null SQLState falls through to the 409 branch.
        if ("22001".equals(sqlState)) {
            ApiErrorResponse response = new ApiErrorResponse(
                    false,
                    "BAD_REQUEST: " + safeMethod(request) + " " + safeUri(request)
                            + " :: field value is too long for the configured database limit",
                    "ERR_FIELD_TOO_LONG"
            );
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        }

        // Every other integrity failure, including one with no SQLException, answers 409 with no
        // database detail.
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                "CONFLICT: " + safeMethod(request) + " " + safeUri(request)
                        + " :: data integrity constraint violation",
                "ERR_DATA_INTEGRITY"
        );
        return ResponseEntity.status(HttpStatus.CONFLICT).body(response);
    }

    // ====== 그 외 모든 예외 -> 500 반환 ======
    @org.springframework.web.bind.annotation.ExceptionHandler(Exception.class)
    public ResponseEntity<ApiErrorResponse> handleGlobalException(final Exception ex, final HttpServletRequest request) {
        // Checked before logging and reporting, so a disconnect wrapped in another exception is
        // neither logged nor reported and ends with an empty 204.
        if (isClientDisconnect(ex)) {
            // 클라이언트가 이미 연결을 끊었으므로 본문 없이 종료합니다.
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        }

        // A budget overrun anywhere in the cause chain answers 429 ERR888 without logging, the
        // same as in the rollback handler.
        DbQueryBudgetExceededException budgetExceeded = findCause(ex, DbQueryBudgetExceededException.class);
        if (budgetExceeded != null) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(new ApiErrorResponse(false,
                            "Request was limited to protect database stability",
                            "ERR888"));
        }
        // Only errors that reach this point are logged, with the stack trace printed if logging
        // fails.
        try {
            loggingService.logException(ex);
        } catch (Exception logEx) {
            ex.printStackTrace();
        }
        // 데스크톱 오류 리포터가 있으면 비동기로 보고합니다. 보고 실패는 무시합니다.
        try {
            // getIfAvailable returns null when no reporter bean exists, and the whole block is
            // guarded so reporting can never change the response.
            DesktopUnexpectedErrorReporter reporter = desktopUnexpectedErrorReporter.getIfAvailable();
            if (reporter != null) {
                reporter.reportAsync(ex, request);
            }
        } catch (Exception ignore) {
            // 보고 실패는 응답에 영향을 주지 않습니다.
        }

        // 응답 메시지에 예외 클래스 이름을 포함합니다.
        String exceptionClass = ex.getClass().getSimpleName();
        // Only the simple class name is shown, for example "NullPointerException"; the exception
        // message is not.
        String userMessage = String.format(
                "An unexpected error occurred on the server. Error type: %s",
                exceptionClass
        );

        // The final body carries the generic text, the method and path, and the code
        // ERR_UNEXPECTED with status 500.
        ApiErrorResponse response = new ApiErrorResponse(
                false,
                userMessage + " (" + safeMethod(request) + " " + safeUri(request) + ")",
                "ERR_UNEXPECTED"
        );
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    // ================= 헬퍼 메소드 =================

    private String formatFieldError(final FieldError fe) {
        // Formats one error as "field -> message", using "invalid" when there is no default
        // message.
        String field = fe.getField();
        String msg = fe.getDefaultMessage() != null ? fe.getDefaultMessage() : "invalid";
        return field + " -> " + msg;
    }

    /**
     * Returns "unknown" when the URI is null or when anything throws, including a null request;
     * otherwise it returns the URI as RequestPathUtil.forLog renders it.
     */
    private String safeUri(final HttpServletRequest req) {
        try {
            return req.getRequestURI() != null
                    ? RequestPathUtil.forLog(req.getRequestURI())
                    : "unknown";
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    /**
     * Returns "UNKNOWN" in capitals when the method is null or reading it throws, including a null
     * request.
     */
    private String safeMethod(final HttpServletRequest req) {
        try {
            return req.getMethod() != null ? req.getMethod() : "UNKNOWN";
        } catch (Exception ignore) {
            return "UNKNOWN";
        }
    }

    // Content-Type 을 application/json 으로 명시한 오류 응답을 만듭니다.
    private ResponseEntity<ApiErrorResponse> errorResponse(HttpStatus status, String message, String code) {
        // Sets the JSON Content-Type explicitly; only the six handlers for status exceptions, bad
        // credentials, denied authorization, unsupported methods, unsupported media types and
        // not-acceptable requests use it.
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new ApiErrorResponse(false, message, code));
    }

    /**
     * Used only by handleResponseStatusException; statuses not listed get a generated code, for
     * example 409 gives "ERR_HTTP_409".
     */
    private String codeForStatus(HttpStatus status) {
        return switch (status) {
            case BAD_REQUEST -> "ERR_BAD_REQUEST";
            case UNAUTHORIZED -> "ERR04";
            case FORBIDDEN -> "ERR403";
            case NOT_FOUND -> "ERR_NOT_FOUND";
            case METHOD_NOT_ALLOWED -> "ERR_METHOD_NOT_ALLOWED";
            case TOO_MANY_REQUESTS -> "ERR888";
            default -> "ERR_HTTP_" + status.value();
        };
    }

    /**
     * Any of the three disconnect types anywhere in the chain counts as a disconnect before the
     * IOException text is checked.
     */
    private boolean isClientDisconnect(Throwable throwable) {
        // 예외 체인에 클라이언트 중단/비동기 요청 종료 예외가 있거나,
        // IOException 메시지가 broken pipe / connection reset 이면 연결 끊김으로 판단합니다.
        if (findCause(throwable, ClientAbortException.class) != null) {
            return true;
        }
        if (findCause(throwable, AsyncRequestNotUsableException.class) != null) {
            return true;
        }
        if (findCause(throwable, AsyncRequestTimeoutException.class) != null) {
            return true;
        }
        // Only the first IOException in the chain is examined; if its message is null or lacks
        // both phrases, the result is false even when a deeper cause would match.
        IOException ioException = findCause(throwable, IOException.class);
        if (ioException == null || ioException.getMessage() == null) {
            return false;
        }
        String message = ioException.getMessage().toLowerCase();
        return message.contains("broken pipe") || message.contains("connection reset");
    }

    /**
     * Returns the first throwable in the chain, starting with the argument itself, that is an
     * instance of the type, and null when none is or the argument is null.
     */
    private <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        Throwable cursor = throwable;
        while (cursor != null) {
            if (type.isInstance(cursor)) {
                return type.cast(cursor);
            }
            cursor = cursor.getCause();
        }
        return null;
    }

    /**
     * Stops at the first SQLException and returns its SQLState, even when that state is null,
     * without looking at deeper causes.
     */
    private String findSqlState(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor != null) {
            if (cursor instanceof SQLException sqlException) {
                return sqlException.getSQLState();
            }
            cursor = cursor.getCause();
        }
        return null;
    }
}
