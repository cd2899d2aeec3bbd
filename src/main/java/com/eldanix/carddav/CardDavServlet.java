/*
 * Routes authenticated CardDAV requests to controller methods by path and copies each result onto
 * the servlet response. The service method screens the HTTP method against the forbidden and
 * handled lists, checks the Authorization header, reads a size-capped body, and wraps the method,
 * headers, body, a computed base URL and the user id into one request record. dispatch matches the
 * path info against fixed collection paths and a card pattern, and writeResponse transfers status,
 * headers, content type and body. An optimistic-lock failure becomes 412, and any other runtime
 * failure becomes 500 with an XML error body.
 */
package com.eldanix.carddav;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * CardDAV server whose links are built under {@code /carddav/}.
 *
 * <p>Handles OPTIONS, PROPFIND, REPORT, GET, HEAD, PUT and DELETE behind Basic
 * authentication; collection-changing WebDAV methods are refused with 403 and
 * anything else with 405.
 */
@RequiredArgsConstructor
public class CardDavServlet extends HttpServlet {

    private static final String REALM = "Layers CardDAV";
    private static final List<String> HANDLED_METHODS = List.of(
            "OPTIONS", "PROPFIND", "REPORT", "GET", "HEAD", "PUT", "DELETE");
    private static final List<String> FORBIDDEN_METHODS = List.of(
            "MKCOL", "MKCALENDAR", "COPY", "MOVE", "LOCK", "UNLOCK", "PROPPATCH", "ACL");
    /**
     * Captures the card name between contacts/ and .vcf, with an optional trailing slash; for
     * example /addressbooks/contacts/abc.vcf yields "abc", while a name containing a slash does
     * not match.
     */
    private static final Pattern CARD_PATTERN =
            Pattern.compile("^/addressbooks/contacts/([^/]+)\\.vcf/?$");

    private final CardDavAccountService accountService;
    private final CardDavController controller;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null method becomes "", which is in neither list, so the request ends in the 405
        // branch.
        String method = request.getMethod() == null
                ? ""
                : request.getMethod().toUpperCase(Locale.ROOT);
        if (FORBIDDEN_METHODS.contains(method)) {
            writeForbidden(response, "Method not supported by the Layers address book");
            return;
        }
        if (!HANDLED_METHODS.contains(method)) {
            // The Allow header lists exactly the seven handled methods, comma-separated.
            response.setStatus(405);
            response.setHeader("Allow", String.join(", ", HANDLED_METHODS));
            return;
        }
        // Authentication comes before the body is read, so an unauthenticated request gets the 401
        // challenge without its body being consumed.
        Optional<CardDavAccountService.AuthenticatedAccount> authenticated =
                accountService.authenticate(request.getHeader(HttpHeaders.AUTHORIZATION));
        if (authenticated.isEmpty()) {
            challenge(response);
            return;
        }
        final String body;
        try {
            body = readBody(request);
        } catch (BodyTooLargeException e) {
            // Only the status is set; no body is written for an oversized request.
            response.setStatus(413);
            return;
        }
        CardDavController.CardDavRequest davRequest = new CardDavController.CardDavRequest(
                method, requestHeaders(request), body, baseUrl(request),
                authenticated.get().user().getId());
        try {
            // OptimisticLockingFailureException is a RuntimeException, so its catch must stay
            // above the generic one to produce 412 instead of 500.
            writeResponse(response, dispatch(davRequest, pathInfo(request)));
        } catch (OptimisticLockingFailureException e) {
            // A concurrent modification is reported as a failed precondition.
            response.setStatus(412);
        } catch (RuntimeException e) {
            response.setStatus(500);
            response.setContentType("application/xml;charset=UTF-8");
            // The error body carries only the exception's simple class name, not its message.
            response.getOutputStream().write(CardDavXml.error(
                    e.getClass().getSimpleName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private ResponseEntity<String> dispatch(CardDavController.CardDavRequest request, String pathInfo) {
        // A null path info arrives here as "", so both an empty path and "/" reach the root
        // handler. Each fixed path below is accepted with or without a trailing slash.
        if (pathInfo.isEmpty() || "/".equals(pathInfo)) {
            return controller.root(request);
        }
        if ("/principal".equals(pathInfo) || "/principal/".equals(pathInfo)) {
            return controller.principal(request);
        }
        if ("/addressbooks".equals(pathInfo) || "/addressbooks/".equals(pathInfo)) {
            return controller.addressBookHome(request);
        }
        String collection = "/addressbooks/contacts";
        if (collection.equals(pathInfo) || (collection + "/").equals(pathInfo)) {
            return controller.addressBook(request);
        }
        Matcher card = CARD_PATTERN.matcher(pathInfo);
        if (card.matches()) {
            return controller.card(request, card.group(1));
        }
        // Any path not matched above gets a 404 with no body.
        return ResponseEntity.notFound().build();
    }

    private String pathInfo(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return pathInfo == null ? "" : pathInfo;
    }

    /**
     * Largest accepted request body. Anything declared or read past the cap is
     * refused before it reaches the parser.
     */
    private static final long MAX_BODY_BYTES = 1024 * 1024L;

    private String readBody(HttpServletRequest request) throws IOException {
        // getContentLengthLong returns -1 when the length is unknown, so such bodies pass this
        // check and are capped only by the read below.
        long declared = request.getContentLengthLong();
        if (declared > MAX_BODY_BYTES) {
            throw new BodyTooLargeException();
        }
        // Reading at most cap plus one bytes (1048577) shows the stream exceeded the cap without
        // buffering the rest of it. The int cast is sound because the value fits in an int.
        byte[] raw = request.getInputStream().readNBytes((int) MAX_BODY_BYTES + 1);
        if (raw.length > MAX_BODY_BYTES) {
            throw new BodyTooLargeException();
        }
        // An empty body is handed on as null rather than as an empty string.
        return raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
    }

    private HttpHeaders requestHeaders(HttpServletRequest request) {
        HttpHeaders headers = new HttpHeaders();
        Enumeration<String> names = request.getHeaderNames();
        if (names == null) {
            return headers;
        }
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Every value of a repeated header is kept under its name.
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        return headers;
    }

    private String baseUrl(HttpServletRequest request) {
        // The first X-Forwarded-Host value wins; otherwise the Host header is used, then the
        // server name and port.
        String host = firstNonBlank(firstValue(request.getHeader("X-Forwarded-Host")),
                hostWithPort(request));
        // The protocol falls back from the first forwarded value to the request scheme and finally
        // to https.
        String proto = firstValue(request.getHeader("X-Forwarded-Proto"));
        if (proto == null || proto.isBlank()) {
            proto = request.getScheme();
        }
        if (proto == null || proto.isBlank()) {
            proto = "https";
        }
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        return proto + "://" + trimTrailingSlash(host) + contextPath + "/carddav/";
    }

    private String hostWithPort(HttpServletRequest request) {
        String host = request.getHeader("Host");
        if (host != null && !host.isBlank()) {
            return host;
        }
        String name = request.getServerName();
        int port = request.getServerPort();
        String scheme = request.getScheme();
        // A blank server name yields "", which leaves the base URL without a host.
        if (name == null || name.isBlank()) {
            return "";
        }
        // The default port of the scheme is left out.
        if (port <= 0
                || ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443)) {
            return name;
        }
        return name + ":" + port;
    }

    private String firstValue(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        int comma = raw.indexOf(',');
        // For "a.test, b.test" this returns "a.test". A comma at index 0 is not treated as a
        // separator, so the whole trimmed string is returned.
        return (comma > 0 ? raw.substring(0, comma) : raw).trim();
    }

    private String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second : first;
    }

    private String trimTrailingSlash(String value) {
        if (value == null) {
            return "";
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private void challenge(HttpServletResponse response) throws IOException {
        response.setStatus(401);
        // The DAV capability header is sent with the challenge too.
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
        response.setHeader("DAV", "1, 3, addressbook");
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write("Authentication required");
    }

    private void writeForbidden(HttpServletResponse response, String message) throws IOException {
        response.setStatus(403);
        response.setContentType("application/xml;charset=UTF-8");
        // The 403 body is an XML error naming the d:need-privileges condition together with the
        // message.
        response.getOutputStream().write(CardDavXml.error("d:need-privileges", message).getBytes(StandardCharsets.UTF_8));
    }

    private void writeResponse(HttpServletResponse response, ResponseEntity<String> entity)
            throws IOException {
        response.setStatus(entity.getStatusCode().value());
        // Headers are appended rather than set, so a header with several values keeps all of them.
        entity.getHeaders().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
        if (entity.getHeaders().getContentType() != null) {
            response.setContentType(entity.getHeaders().getContentType().toString());
        }
        if (entity.getBody() != null) {
            // The body is always encoded as UTF-8, whatever charset the entity's content type
            // declares.
            response.getOutputStream().write(entity.getBody().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request body past the cap. */
    private static class BodyTooLargeException extends RuntimeException {
    }
}
