package com.eldanix.filerequest;

import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Admits uploads through a file-request link before the rest of the chain
 * runs, and holds the admission for the real duration of the request: the
 * release obtained at filter entry runs in {@code finally} once the chain
 * completes. A refused upload is answered here without reaching the
 * controller.
 *
 * <p>Every non-upload route passes through untouched.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 5)
public class FileRequestUploadGuard extends OncePerRequestFilter {

    /** {@code /v1/public/file-requests/{code}/upload} (context path already stripped). */
    private static final Pattern UPLOAD_PATH =
        Pattern.compile("^/v1/public/file-requests/([^/]+)/upload/?$");

    /**
     * Attribute set when admission was granted. Without it the controller
     * refuses the upload.
     */
    public static final String ADMITTED = FileRequestUploadGuard.class.getName() + ".admitted";

    private final ObjectProvider<FileRequestService> service;

    public FileRequestUploadGuard(final ObjectProvider<FileRequestService> service) {
        this.service = service;
    }

    @Override
    protected boolean shouldNotFilter(final HttpServletRequest request) {
        // Only a POST to the upload URL is filtered. A GET of the same path or any other route
        // skips admission entirely.
        return !"POST".equalsIgnoreCase(request.getMethod()) || code(request) == null;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        final Runnable release;
        try {
            // getContentLengthLong returns -1 when the length is unknown, for example with chunked
            // transfer, and admit receives that value as is.
            release = this.service.getObject().admit(code(request),
                ClientIpResolver.resolve(request), request.getContentLengthLong());
        } catch (FileRequestService.Refusal refusal) {
            refuse(response, refusal);
            // Nothing was admitted, so there is nothing to release and the chain is never called.
            return;
        }
        // Set only after admission succeeds. The upload controller refuses the request without it.
        request.setAttribute(ADMITTED, Boolean.TRUE);
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs exactly once per admission, also when the chain throws, so the admission is
            // held for the whole request and then given back.
            release.run();
        }
    }

    /** Link code of an upload URL, or null for any other path. */
    static String code(final HttpServletRequest request) {
        final String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        if (path == null) {
            return null;
        }
        final Matcher matcher = UPLOAD_PATH.matcher(path);
        // The pattern is anchored: a trailing slash still matches, but any extra segment after
        // "upload" yields null.
        return matcher.matches() ? matcher.group(1) : null;
    }

    // Same body shape as FileRequestController#refuse, written by hand because
    // no controller runs on this path. The code doubles as message.
    private static void refuse(final HttpServletResponse response,
                               final FileRequestService.Refusal refusal) throws IOException {
        response.setStatus(refusal.status());
        if (refusal.status() == HttpStatus.TOO_MANY_REQUESTS.value()) {
            // Retry-After is given in seconds, and only 429 refusals carry it.
            response.setHeader(HttpHeaders.RETRY_AFTER, "30");
        }
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Only a numeric "limit" is forwarded from the details.
        final StringBuilder body = new StringBuilder("{\"success\":false,\"message\":\"")
            .append(refusal.code()).append("\",\"code\":\"").append(refusal.code()).append('"');
        final Object limit = refusal.details() == null ? null : refusal.details().get("limit");
        if (limit instanceof Number number) {
            // longValue truncates a fractional limit.
            body.append(",\"details\":{\"limit\":").append(number.longValue()).append('}');
        }
        body.append('}');
        // The request body may not have been consumed: close the connection
        // rather than keep it alive.
        response.setHeader(HttpHeaders.CONNECTION, "close");
        response.getWriter().write(body.toString());
    }

}
