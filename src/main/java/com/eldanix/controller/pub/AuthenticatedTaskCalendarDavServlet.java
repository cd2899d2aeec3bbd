/*
 * Accepts CalDAV requests carrying an HTTP Basic Authorization header and asks the account auth
 * service to resolve them to one task calendar feed. When that fails it answers 401 with a Basic
 * challenge; otherwise it hands the request to the tokenized public CalDAV servlet. Before handing
 * it over, the request is wrapped so its servlet path, path info and URI read as
 * /public/task-caldav/<feed token><original path info>. It also gets a request attribute holding
 * the externally visible /caldav/ base URL, which is rebuilt from forwarding headers for the feed
 * presentation service to use.
 */
package com.eldanix.controller.pub;

import com.eldanix.service.TaskCalendarAccountAuthService;
import com.eldanix.service.TaskCalendarFeedPresentationService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

/**
 * Basic-auth CalDAV entry for task calendar accounts.
 *
 * <p>This servlet is intentionally thin. Basic-auth entry authenticates the
 * account and resolves one existing task calendar feed; the tokenized
 * {@link PublicTaskCalendarDavServlet} continues to own the WebDAV protocol
 * itself. The wrapper's only job is to make the authenticated request look like
 * the existing {@code /public/task-caldav/<token>} tree.</p>
 */
@RequiredArgsConstructor
public class AuthenticatedTaskCalendarDavServlet extends HttpServlet {

    private static final String REALM = "Layers CalDAV";

    private final TaskCalendarAccountAuthService authService;
    private final PublicTaskCalendarDavServlet delegate;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Any empty result from the auth service ends in the challenge below, whatever the cause;
        // a request without the header passes null to the service.
        TaskCalendarAccountAuthService.AuthenticatedFeed authenticated = authService
                .authenticate(request.getHeader("Authorization"))
                .orElse(null);
        if (authenticated == null) {
            challenge(response);
            return;
        }
        HttpServletRequest tokenizedRequest = new TokenizedDavRequestWrapper(
                request, authenticated.feed().getToken());
        // The wrapper forwards setAttribute to the wrapped request, so the attribute lands on the
        // request the container holds and the delegate sees it either way.
        tokenizedRequest.setAttribute(
                TaskCalendarFeedPresentationService.CALDAV_BASE_URL_OVERRIDE_ATTRIBUTE,
                authenticatedCaldavBaseUrl(request));
        // The delegate is called directly rather than through a dispatcher, so it runs in this
        // thread against the wrapper and the same response.
        delegate.service(tokenizedRequest, response);
    }

    private void challenge(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // The charset parameter of a Basic challenge asks clients to encode the user name and
        // password as UTF-8 before base64.
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write("Authentication required");
    }

    private String authenticatedCaldavBaseUrl(HttpServletRequest request) {
        String host = firstNonBlank(
                firstHeaderValue(request.getHeader("X-Forwarded-Host")),
                request.getHeader("Host"),
                serverHostWithPort(request));
        // With a single argument this only trims the first forwarded value, or yields null when it
        // is blank.
        String proto = firstNonBlank(
                firstHeaderValue(request.getHeader("X-Forwarded-Proto")));
        if (proto == null || proto.isBlank()) {
            // Without a forwarded proto, https is chosen when the forwarded port is 443 or
            // X-Forwarded-Ssl is "on" in any case; otherwise the container's scheme is used.
            proto = !"443".equals(firstHeaderValue(request.getHeader("X-Forwarded-Port")))
                    && !"on".equalsIgnoreCase(firstHeaderValue(request.getHeader("X-Forwarded-Ssl")))
                    ? request.getScheme()
                    : "https";
        }
        if (proto == null || proto.isBlank()) proto = "https";
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        if (host == null || host.isBlank()) host = serverHostWithPort(request);
        // normalizeProto turns anything except "http" into "https", and trailing slashes on the
        // host are stripped so the path does not get a double slash.
        return normalizeProto(proto) + "://" + trimTrailingSlash(host) + contextPath + "/caldav/";
    }

    /**
     * Builds "name[:port]" and omits the port when it matches the scheme's default. Example:
     * scheme http with port 8080 gives "h:8080", and with port 80 gives "h". A blank server name
     * gives "".
     */
    private String serverHostWithPort(HttpServletRequest request) {
        String host = request.getServerName();
        int port = request.getServerPort();
        String proto = normalizeProto(request.getScheme());
        if (host == null || host.isBlank()) return "";
        if (port <= 0) return host;
        if ("http".equals(proto) && port == 80) return host;
        if ("https".equals(proto) && port == 443) return host;
        return host + ":" + port;
    }

    /**
     * Proxies may append to these headers as comma-separated lists; only the first entry is kept
     * and trimmed, so "a, b" becomes "a". Null or blank input gives null.
     */
    private String firstHeaderValue(String raw) {
        if (raw == null || raw.isBlank()) return null;
        int comma = raw.indexOf(',');
        return (comma >= 0 ? raw.substring(0, comma) : raw).trim();
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or null when none
     * qualifies.
     */
    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return null;
    }

    private String normalizeProto(String raw) {
        return raw != null && raw.trim().equalsIgnoreCase("http") ? "http" : "https";
    }

    private String trimTrailingSlash(String value) {
        if (value == null) return "";
        String out = value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Only the servlet path, path info, URI and URL are rewritten; the method, headers, query
     * string, body and attributes pass through from the original request.
     */
    private static final class TokenizedDavRequestWrapper extends HttpServletRequestWrapper {

        private final String servletPath = "/public/task-caldav";
        private final String pathInfo;
        private final String requestUri;

        private TokenizedDavRequestWrapper(HttpServletRequest request, String token) {
            super(request);
            String originalPathInfo = request.getPathInfo();
            // Example: with token T, path info "/cal/x.ics" becomes "/T/cal/x.ics", and a null or
            // blank path info becomes "/T/". A suffix without a leading slash gets one.
            String suffix = (originalPathInfo == null || originalPathInfo.isBlank())
                    ? "/"
                    : originalPathInfo;
            if (!suffix.startsWith("/")) suffix = "/" + suffix;
            this.pathInfo = "/" + token + suffix;
            String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
            // The context path is kept, so the URI reads as if the request had arrived at the
            // tokenized servlet in the same application.
            this.requestUri = contextPath + servletPath + pathInfo;
        }

        @Override
        public String getServletPath() {
            return servletPath;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }

        @Override
        public String getRequestURI() {
            return requestUri;
        }

        @Override
        public StringBuffer getRequestURL() {
            HttpServletRequest request = (HttpServletRequest) getRequest();
            // Uses the container's scheme, server name and port, not the forwarding headers, so
            // this URL can differ from the base URL attribute set by the outer servlet.
            return new StringBuffer(request.getScheme())
                    .append("://")
                    .append(request.getServerName())
                    .append(isDefaultPort(request) ? "" : ":" + request.getServerPort())
                    .append(requestUri);
        }

        private boolean isDefaultPort(HttpServletRequest request) {
            return ("https".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 443)
                    || ("http".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 80);
        }
    }
}
