/*
 * Routes every request method under the servlet's mount to one of five controller methods, chosen
 * by matching the path info once against PATH, then copies the returned ResponseEntity's status,
 * headers and UTF-8 body onto the servlet response. Group 1 of the match is the token, group 2
 * picks principal or calendars, group 3 is a calendar kind and group 4 a task id. A
 * ResponseStatusException becomes a JSON error carrying its status and reason, and any other
 * RuntimeException is logged and answered as 500. Both errors go through error, which writes
 * nothing once the response is committed.
 */
package com.eldanix.controller.pub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.payload.response.ApiErrorResponse;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;

/**
 * Servlet mounted on {@code /public/task-caldav/*}: it receives every WebDAV verb (PROPFIND,
 * REPORT, PROPPATCH...) for the token CalDAV tree and routes the path to the matching method of
 * {@link PublicTaskCalendarDavController}, then writes the controller's response. Errors are
 * answered as JSON {@link ApiErrorResponse}.
 */
public class PublicTaskCalendarDavServlet extends HttpServlet {

    /** /{token}[/principal | /calendars[/{kind}[/{taskId}.ics]]] with an optional trailing slash. */
    private static final Pattern PATH = Pattern.compile(
            "^/([^/]+)(?:/(principal|calendars)(?:/([^/]+)(?:/([0-9a-fA-F\\-]+)\\.ics)?)?)?/?$");

    /**
     * HttpServlet is Serializable, so transient keeps these collaborators out of the servlet's
     * serialized form.
     */
    private final transient PublicTaskCalendarDavController controller;
    private final transient ObjectMapper objectMapper;

    public PublicTaskCalendarDavServlet(PublicTaskCalendarDavController controller, ObjectMapper objectMapper) {
        this.controller = controller;
        this.objectMapper = objectMapper;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        // A null path info becomes the empty string, which PATH never matches because it needs a
        // leading '/' and a token, so the request ends as 404.
        Matcher m = PATH.matcher(path == null ? "" : path);
        try {
            // PATH lets a third segment follow principal, as in /abc/principal/x; that shape is
            // turned away here with the same 404 as a failed match.
            if (!m.matches() || ("principal".equals(m.group(2)) && m.group(3) != null)) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Not found");
            }
            HttpHeaders headers = headersOf(request);
            String token = m.group(1);
            ResponseEntity<String> result;
            // Examples: /abc goes to root, /abc/principal to principal, /abc/calendars/ to
            // calendarsHome, /abc/calendars/tasks to calendarCollection,
            // /abc/calendars/tasks/0f3a.ics to calendarObject with id 0f3a;
            // /abc/calendars/tasks/notes.ics fails the hex id and gets 404.
            if (m.group(2) == null) {
                result = controller.root(token, request, headers);
            } else if ("principal".equals(m.group(2))) {
                result = controller.principal(token, request, headers);
            } else if (m.group(3) == null) {
                result = controller.calendarsHome(token, request, headers);
            } else if (m.group(4) == null) {
                result = controller.calendarCollection(token, m.group(3), request, headers);
            } else {
                result = controller.calendarObject(token, m.group(3), m.group(4), request, headers);
            }
            write(result, response);
        } catch (ResponseStatusException e) {
            // HttpStatus.resolve gives null for a code the enum lacks, such as 599, and that case
            // is answered as 500.
            HttpStatus status = HttpStatus.resolve(e.getStatusCode().value());
            if (status == null) status = HttpStatus.INTERNAL_SERVER_ERROR;
            error(response, status, e.getReason() != null ? e.getReason() : status.getReasonPhrase());
        } catch (RuntimeException e) {
            // GenericServlet.log writes the message and stack trace to the servlet context log;
            // the client only sees a generic message.
            log("Task CalDAV request failed", e);
            error(response, HttpStatus.INTERNAL_SERVER_ERROR, "Internal error");
        }
    }

    /**
     * Copies each request header name with all of its values, so the controller sees multi-valued
     * headers as they arrived.
     */
    private static HttpHeaders headersOf(HttpServletRequest request) {
        HttpHeaders headers = new HttpHeaders();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        return headers;
    }

    /**
     * addHeader rather than setHeader keeps every value of a multi-valued header; a null body
     * sends only status and headers.
     */
    private static void write(ResponseEntity<String> result, HttpServletResponse response) throws IOException {
        response.setStatus(result.getStatusCode().value());
        result.getHeaders().forEach((name, values) -> values.forEach(v -> response.addHeader(name, v)));
        String body = result.getBody();
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content length is the UTF-8 byte count, not the string length: a body of "é" is one
            // char but two bytes.
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        }
    }

    private void error(HttpServletResponse response, HttpStatus status, String message) throws IOException {
        // After commit the status and headers are already sent and reset would throw
        // IllegalStateException, so the error is dropped.
        if (response.isCommitted()) return;
        // Clears headers and any buffered body that write set before the failure, so the JSON
        // error is not mixed with them.
        response.reset();
        response.setStatus(status.value());
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The error code is the enum name with a prefix, e.g. NOT_FOUND gives ERR_NOT_FOUND.
        objectMapper.writeValue(response.getOutputStream(),
                new ApiErrorResponse(false, message, "ERR_" + status.name()));
    }
}
