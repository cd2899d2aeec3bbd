/*
 * Relays every request under the LiveKit path to the server of the active desktop session and
 * returns the upstream status, filtered headers and body as raw bytes. proxy checks in turn for
 * the auth service, an authenticated session with URL and token, a parsable method and a non-SSE
 * Accept header, and answers each failure with a plain-text error. It then builds the target URL
 * and payload once and passes them to exchange. exchange sets the outgoing headers and turns
 * upstream error statuses into ordinary responses. A 401 triggers refresh, and exchange runs once
 * more with the new token and the same payload.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.ClientKind;
import com.eldanix.log.LoggingService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Desktop: прокси /v1/livekit/** на сервер активной сессии.
 *
 * Запросы уходят на serverUrl текущей сессии с её Bearer-токеном; при ответе 401
 * токен обновляется и запрос повторяется один раз.
 *
 * Работает в desktop-профиле. Стриминг SSE не поддерживается (такие запросы возвращают 501).
 * Multipart файлы читаются в память.
 */
@Profile("desktop")
@RestController
@RequestMapping("/v1/livekit")
public class DesktopLiveKitProxyController {

    /**
     * Only these client headers are copied upstream. Content-Type, the bearer token and the
     * client-kind header are set separately in exchange, so a client's own Authorization header is
     * never passed on.
     */
    private static final List<String> FORWARDED_HEADERS = List.of(
            "X-Device-Id",
            "Accept",
            "Accept-Language");

    private final RestTemplate restTemplate;
    /**
     * The auth service is looked up on every request rather than injected directly; when it is not
     * available, proxy answers 503 instead of failing.
     */
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;

    public DesktopLiveKitProxyController(RestTemplate restTemplate,
                                         ObjectProvider<AuthDataService> authDataServiceProvider,
                                         LoggingService loggingService) {
        this.restTemplate = restTemplate;
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
    }

    /**
     * Catches every method and sub-path under the mapping. The body is optional, so requests
     * without one arrive with body as null.
     */
    @RequestMapping("/**")
    public ResponseEntity<byte[]> proxy(HttpServletRequest request,
                                        @RequestBody(required = false) byte[] body) {
        AuthDataService authService = authDataServiceProvider.getIfAvailable();
        if (authService == null) {
            return text(HttpStatus.SERVICE_UNAVAILABLE, "Desktop auth not ready");
        }
        Optional<AuthData> authOpt = authService.getActiveAuthenticatedAuthDataForCurrentUser();
        if (authOpt.isEmpty()) {
            return text(HttpStatus.UNAUTHORIZED, "No active desktop session");
        }
        AuthData auth = authOpt.get();
        String serverUrl = auth.getServerUrl();
        String token = auth.getToken();
        if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
            return text(HttpStatus.UNAUTHORIZED, "Active session is missing token");
        }

        HttpMethod method;
        try {
            // Any exception while turning the servlet method name into an HttpMethod is answered
            // with 405.
            method = HttpMethod.valueOf(request.getMethod().toUpperCase());
        } catch (Exception e) {
            return text(HttpStatus.METHOD_NOT_ALLOWED, "Unsupported method");
        }

        String acceptHeader = request.getHeader(HttpHeaders.ACCEPT);
        // This is a substring check, so an Accept list such as "application/json,
        // text/event-stream" is also rejected with 501.
        if (acceptHeader != null && acceptHeader.contains(MediaType.TEXT_EVENT_STREAM_VALUE)) {
            return text(HttpStatus.NOT_IMPLEMENTED, "SSE streaming is not supported by the desktop proxy");
        }

        String url = targetUrl(serverUrl, request);
        Object payload;
        try {
            // The payload is built once and reused for the retry. Multipart files are already
            // copied into byte arrays, so the second exchange can send them again.
            payload = payload(request, body);
        } catch (IOException e) {
            loggingService.logException(e);
            return text(HttpStatus.BAD_REQUEST, "Unreadable multipart request");
        }

        try {
            ResponseEntity<byte[]> resp = exchange(url, method, request, payload, token);
            // Only one retry is made. If refresh yields nothing, the original 401 is returned, and
            // whatever the second call returns, including another 401, goes back as is.
            if (resp.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value()) {
                Optional<String> refreshed = refresh(authService, auth);
                if (refreshed.isPresent()) {
                    resp = exchange(url, method, request, payload, refreshed.get());
                }
            }
            return resp;
        } catch (Exception e) {
            loggingService.logException(e);
            return text(HttpStatus.BAD_GATEWAY, "LiveKit proxy upstream error: " + e.getClass().getSimpleName());
        }
    }

    private ResponseEntity<byte[]> exchange(String url,
                                            HttpMethod method,
                                            HttpServletRequest request,
                                            Object payload,
                                            String token) {
        HttpHeaders headers = new HttpHeaders();
        for (String name : FORWARDED_HEADERS) {
            String value = request.getHeader(name);
            if (value != null && !value.isBlank()) {
                headers.set(name, value);
            }
        }
        // The client's original multipart Content-Type is not reused because its boundary would
        // not match the re-encoded parts. Only the multipart type is set here, and RestTemplate's
        // form writer supplies the boundary.
        if (payload instanceof MultiValueMap<?, ?>) {
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        } else {
            String contentType = request.getContentType();
            if (contentType != null) {
                try {
                    // An unparsable Content-Type falls back to JSON. When there is no
                    // Content-Type, a non-empty body is also sent as JSON, while an empty or null
                    // body gets no Content-Type at all.
                    headers.setContentType(MediaType.parseMediaType(contentType));
                } catch (Exception ignored) {
                    headers.setContentType(MediaType.APPLICATION_JSON);
                }
            } else if (payload instanceof byte[] bytes && bytes.length > 0) {
                headers.setContentType(MediaType.APPLICATION_JSON);
            }
        }
        headers.setBearerAuth(token);
        headers.set("X-Layers-Client", ClientKind.DESKTOP.getApiValue());

        try {
            // HttpStatusCodeException is caught so that upstream 4xx and 5xx answers are relayed
            // with their body instead of becoming 502. This is also what lets proxy see a 401 and
            // retry.
            ResponseEntity<byte[]> resp = restTemplate.exchange(URI.create(url), method, new HttpEntity<>(payload, headers), byte[].class);
            return ResponseEntity.status(resp.getStatusCode())
                    .headers(sanitize(resp.getHeaders()))
                    .body(resp.getBody());
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode())
                    .headers(sanitize(e.getResponseHeaders()))
                    .body(e.getResponseBodyAsByteArray());
        }
    }

    /**
     * The servlet parameter map of a multipart request mixes query-string values with form fields.
     * Because targetUrl already carries the query string, one matching value is removed per query
     * occurrence. For example, "?a=1" plus form field a=2 gives parameters a=[1,2]; 1 is removed
     * and only a=2 is sent as a part.
     */
    private static Object payload(HttpServletRequest request, byte[] body) throws IOException {
        if (request instanceof MultipartHttpServletRequest multipart) {
            MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
            Map<String, List<String>> fromQuery = queryParams(request);
            for (Map.Entry<String, String[]> param : multipart.getParameterMap().entrySet()) {
                // The default must be a mutable list because remove is called on it.
                List<String> queryValues = fromQuery.getOrDefault(param.getKey(), new ArrayList<>());
                for (String value : param.getValue()) {
                    if (queryValues.remove(value)) {
                        continue;
                    }
                    parts.add(param.getKey(), value);
                }
            }
            for (Map.Entry<String, List<MultipartFile>> file
                    : multipart.getMultiFileMap().entrySet()) {
                for (MultipartFile part : file.getValue()) {
                    HttpHeaders partHeaders = new HttpHeaders();
                    if (part.getContentType() != null) {
                        partHeaders.setContentType(MediaType.parseMediaType(part.getContentType()));
                    }
                    String filename = part.getOriginalFilename();
                    // getBytes reads the whole file into memory. The filename override makes the
                    // part go out as a file, and a null or blank original name becomes "file".
                    ByteArrayResource resource = new ByteArrayResource(part.getBytes()) {
                        @Override
                        public String getFilename() {
                            return filename == null || filename.isBlank() ? "file" : filename;
                        }
                    };
                    parts.add(file.getKey(), new HttpEntity<>(resource, partHeaders));
                }
            }
            return parts;
        }
        // Non-multipart requests forward the raw body unchanged, which may be null.
        return body;
    }

    /**
     * Splits on '&' and skips empty segments. A pair without '=' maps its key to an empty string,
     * and repeated keys collect every value in order.
     */
    private static Map<String, List<String>> queryParams(HttpServletRequest request) {
        Map<String, List<String>> params = new HashMap<>();
        String qs = request.getQueryString();
        if (qs == null || qs.isBlank()) {
            return params;
        }
        for (String pair : qs.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    /**
     * URLDecoder also turns '+' into a space. Malformed escapes such as a lone '%' throw
     * IllegalArgumentException, so the raw text is kept.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * A null or blank token, or any exception from the auth service, yields empty; the caller then
     * keeps the original 401.
     */
    private Optional<String> refresh(AuthDataService authService, AuthData auth) {
        try {
            String token = authService.refreshToken(auth);
            return token == null || token.isBlank() ? Optional.empty() : Optional.of(token);
        } catch (Exception e) {
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Appends the full request URI, including the local "/v1/livekit" prefix, to the server URL
     * and keeps the query string in its encoded form. For example, server URL "S//" and URI
     * "/v1/livekit/rooms" with query "x=1" give "S/v1/livekit/rooms?x=1".
     */
    private static String targetUrl(String serverUrl, HttpServletRequest request) {
        String tail = request.getRequestURI();
        if (tail == null) {
            tail = "";
        }
        StringBuilder url = new StringBuilder(stripTrailingSlash(serverUrl)).append(tail);
        String qs = request.getQueryString();
        if (qs != null && !qs.isBlank()) {
            url.append('?').append(qs);
        }
        return url.toString();
    }

    private static ResponseEntity<byte[]> text(HttpStatus status, String message) {
        return ResponseEntity.status(status)
                .contentType(MediaType.TEXT_PLAIN)
                .body(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trims whitespace and removes every trailing slash, so "/" becomes an empty string.
     */
    private static String stripTrailingSlash(String s) {
        String u = s.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Header names are compared in lower case. These five headers describe how the upstream
     * connection framed or encoded the body, so they are not copied to the local response. A null
     * input, for example from an exception without headers, gives empty headers.
     */
    private static HttpHeaders sanitize(HttpHeaders in) {
        HttpHeaders out = new HttpHeaders();
        if (in == null) {
            return out;
        }
        in.forEach((k, v) -> {
            String lk = k.toLowerCase();
            if (lk.equals("transfer-encoding")
                    || lk.equals("connection")
                    || lk.equals("content-encoding")
                    || lk.equals("content-length")
                    || lk.equals("keep-alive")) {
                return;
            }
            out.put(k, v);
        });
        return out;
    }
}
