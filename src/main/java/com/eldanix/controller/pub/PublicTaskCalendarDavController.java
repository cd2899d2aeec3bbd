package com.eldanix.controller.pub;

import com.eldanix.dto.calendar.TaskCalendarFeedResponse;
import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.service.TaskCalendarFeedPresentationService;
import com.eldanix.service.TaskCalendarFeedService;
import com.eldanix.service.TaskCalendarIcsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * No HTTP method is set on any mapping, so every verb reaches these handlers, including PROPFIND,
 * PROPPATCH and REPORT. Each handler then dispatches on request.getMethod() itself.
 */
@RestController
@RequestMapping("/public/task-caldav/{token}")
@RequiredArgsConstructor
@Tag(name = "Public Task Calendar CalDAV", description = "Public token-based CalDAV endpoints")
public class PublicTaskCalendarDavController {

    /**
     * Content type for multistatus bodies; its string form is never written out, only set as the
     * response type.
     */
    private static final MediaType XML_UTF8 = MediaType.parseMediaType("application/xml; charset=UTF-8");
    /**
     * Its toString() is also reported as the getcontenttype property of each calendar object.
     */
    private static final MediaType TEXT_CALENDAR = MediaType.parseMediaType("text/calendar; charset=UTF-8");
    /**
     * The UTC zone is required because Instant carries no zone and the RFC 1123 pattern needs one
     * to format.
     */
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    /**
     * Matches href elements with any namespace prefix or none, in any case. DOTALL lets content
     * span newlines, and the lazy group stops at the first closing tag, so each element is matched
     * separately. For example, "<D:href>/a.ics</D:href>" yields "/a.ics".
     */
    private static final Pattern HREF_PATTERN = Pattern.compile("<(?:[^:>]+:)?href>(.*?)</(?:[^:>]+:)?href>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Resolves tokens to feeds and records successful fetches; the ICS service below supplies
     * snapshots, rendered bodies and ETags.
     */
    private final TaskCalendarFeedService feedService;
    private final TaskCalendarFeedPresentationService presentationService;
    private final TaskCalendarIcsService icsService;

    /**
     * Root of the token space; it describes itself as a collection and points clients to the
     * principal and the calendar home.
     */
    @RequestMapping({"", "/"})
    @Operation(summary = "Resolve the root task CalDAV endpoint")
    public ResponseEntity<String> root(@PathVariable String token,
                                       HttpServletRequest request,
                                       @RequestHeader HttpHeaders headers) {
        // The token is checked before the method switch, so an unknown or inactive token gives 404
        // even for OPTIONS.
        TaskCalendarFeed feed = resolveFeed(token);
        TaskCalendarFeedResponse presentation = presentationService.toResponse(feed);
        // Child hrefs come from plain concatenation, so caldavUrl must end with "/" for them to be
        // paths below it. For example, ".../tok/" becomes ".../tok/principal/".
        String rootHref = presentation.caldavUrl();
        String principalHref = rootHref + "principal/";
        String calendarsHref = rootHref + "calendars/";

        // String comparison against the method name is case-sensitive; any verb not listed falls
        // to the 405 branch.
        return switch (request.getMethod()) {
            case "OPTIONS" -> davOptions("OPTIONS, PROPFIND, GET, HEAD");
            // The property set is fixed; the requested properties and the Depth header are not
            // read here.
            case "PROPFIND" -> xmlMultiStatus(buildMultiStatus(
                    davResponse(rootHref,
                            xmlProperty("d:resourcetype", "<d:collection/>"),
                            xmlProperty("d:displayname", xmlEscape("Layers Task CalDAV")),
                            hrefProperty("d:current-user-principal", principalHref),
                            hrefProperty("d:principal-URL", principalHref),
                            hrefProperty("c:calendar-home-set", calendarsHref)
                    )
            ));
            // GET on the root serves the EVENT-mode feed, so a plain subscription to the root URL
            // receives due tasks as events.
            case "GET", "HEAD" -> {
                // The fetch is recorded before rendering starts.
                feedService.recordSuccessfulFetch(feed);
                TaskCalendarIcsService.ReminderPolicy reminderPolicy = TaskCalendarIcsService.ReminderPolicy.fromFeed(feed);
                TaskCalendarIcsService.CalendarRenderResult result = icsService.renderCalendarResult(
                        feed.getUserId(), TaskCalendarIcsService.FeedMode.EVENT, reminderPolicy, feed.getUpdatedAt(), feed.isIncludeMeetings());
                String body = result.body();
                String etag = result.etag();
                ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                        .contentType(TEXT_CALENDAR)
                        .cacheControl(CacheControl.noCache())
                        .eTag(etag)
                        .lastModified(result.lastModifiedEpochMillis())
                        .header(HttpHeaders.ALLOW, "OPTIONS, PROPFIND, GET, HEAD");
                // HEAD builds the same headers as GET without the body, so ETag and Last-Modified
                // agree between the two.
                yield "HEAD".equals(request.getMethod()) ? builder.build() : builder.body(body);
            }
            // A 405 response with the same Allow list that OPTIONS reports for this resource.
            default -> methodNotAllowed("OPTIONS, PROPFIND, GET, HEAD");
        };
    }

    /**
     * The principal only points clients at the calendar home and at itself.
     */
    @RequestMapping({"/principal", "/principal/"})
    @Operation(summary = "Resolve the current task CalDAV principal")
    public ResponseEntity<String> principal(@PathVariable String token,
                                            HttpServletRequest request,
                                            @RequestHeader HttpHeaders headers) {
        TaskCalendarFeed feed = resolveFeed(token);
        TaskCalendarFeedResponse presentation = presentationService.toResponse(feed);
        String rootHref = presentation.caldavUrl();
        String principalHref = rootHref + "principal/";
        String calendarsHref = rootHref + "calendars/";

        return switch (request.getMethod()) {
            case "OPTIONS" -> davOptions("OPTIONS, PROPFIND");
            case "PROPFIND" -> xmlMultiStatus(buildMultiStatus(
                    davResponse(principalHref,
                            xmlProperty("d:resourcetype", "<d:principal/>"),
                            xmlProperty("d:displayname", xmlEscape("Layers Task Principal")),
                            hrefProperty("c:calendar-home-set", calendarsHref),
                            hrefProperty("d:principal-URL", principalHref)
                    )
            ));
            default -> methodNotAllowed("OPTIONS, PROPFIND");
        };
    }

    /**
     * The calendar home lists itself plus both calendar collections in one multistatus.
     */
    @RequestMapping({"/calendars", "/calendars/"})
    @Operation(summary = "List task CalDAV calendars")
    public ResponseEntity<String> calendarsHome(@PathVariable String token,
                                                HttpServletRequest request,
                                                @RequestHeader HttpHeaders headers) {
        TaskCalendarFeed feed = resolveFeed(token);
        TaskCalendarFeedResponse presentation = presentationService.toResponse(feed);
        String calendarsHref = presentation.caldavUrl() + "calendars/";

        return switch (request.getMethod()) {
            case "OPTIONS" -> davOptions("OPTIONS, PROPFIND");
            case "PROPFIND" -> {
                // One snapshot covers every task, so the same ctag is passed for both collections.
                // A snapshot last modified at 1234 ms gives "lm-1234" for each.
                String ctag = "lm-" + icsService.loadTaskSnapshot(feed.getUserId(),
                        TaskCalendarIcsService.ReminderPolicy.fromFeed(feed), feed.getUpdatedAt()).lastModifiedEpochMillis();
                yield xmlMultiStatus(buildCalendarsHomeResponse(calendarsHref, presentation, ctag, ctag));
            }
            default -> methodNotAllowed("OPTIONS, PROPFIND");
        };
    }

    /**
     * A single calendar collection; the kind segment picks the component type that is rendered.
     */
    @RequestMapping({"/calendars/{kind}", "/calendars/{kind}/"})
    @Operation(summary = "Access a task CalDAV calendar collection")
    public ResponseEntity<String> calendarCollection(@PathVariable String token,
                                                     @PathVariable String kind,
                                                     HttpServletRequest request,
                                                     @RequestHeader HttpHeaders headers) {
        TaskCalendarFeed feed = resolveFeed(token);
        // An unknown kind is rejected with 404 before the snapshot is loaded.
        TaskCalendarIcsService.FeedMode mode = resolveKind(kind);
        TaskCalendarFeedResponse presentation = presentationService.toResponse(feed);
        String calendarHref = calendarHref(presentation, mode);
        // The snapshot is loaded for every method, including OPTIONS and rejected verbs.
        TaskCalendarIcsService.CalendarTaskSnapshot snapshot = icsService.loadTaskSnapshot(
                feed.getUserId(), TaskCalendarIcsService.ReminderPolicy.fromFeed(feed), feed.getUpdatedAt());

        return switch (request.getMethod()) {
            case "OPTIONS" -> davOptions("OPTIONS, PROPFIND, PROPPATCH, REPORT, GET, HEAD");
            case "PROPFIND" -> {
                feedService.recordSuccessfulFetch(feed);
                // PROPFIND here honours Depth, so clients can list the objects along with the
                // collection.
                yield xmlMultiStatus(buildCalendarCollectionResponse(calendarHref, mode, snapshot, headers));
            }
            // No property change from the request body is applied; the reply reports the current
            // collection properties with status 200.
            case "PROPPATCH" -> {
                feedService.recordSuccessfulFetch(feed);
                yield xmlMultiStatus(buildMultiStatus(
                        davResponse(calendarHref,
                                xmlProperty("d:resourcetype", "<d:collection/><c:calendar/>"),
                                xmlProperty("d:displayname", xmlEscape(collectionDisplayName(mode))),
                                xmlProperty("c:supported-calendar-component-set",
                                        mode == TaskCalendarIcsService.FeedMode.EVENT
                                                ? "<c:comp name=\"VEVENT\"/>"
                                                : "<c:comp name=\"VTODO\"/>"),
                                xmlProperty("cs:getctag", xmlEscape("lm-" + snapshot.lastModifiedEpochMillis()))
                        )
                ));
            }
            // The REPORT body is needed to tell a multiget apart from other reports and to read
            // the requested hrefs.
            case "REPORT" -> {
                feedService.recordSuccessfulFetch(feed);
                String body = readBody(request);
                yield xmlMultiStatus(buildCalendarReportResponse(calendarHref, mode, snapshot, body));
            }
            // Renders the whole collection as one calendar in the chosen mode; this branch passes
            // the feed's meetings flag to the render call.
            case "GET", "HEAD" -> {
                feedService.recordSuccessfulFetch(feed);
                TaskCalendarIcsService.CalendarRenderResult result = icsService.renderCalendarResult(
                        feed.getUserId(), mode, TaskCalendarIcsService.ReminderPolicy.fromFeed(feed), feed.getUpdatedAt(), feed.isIncludeMeetings());
                String body = result.body();
                String etag = result.etag();
                ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                        .contentType(TEXT_CALENDAR)
                        .cacheControl(CacheControl.noCache())
                        .eTag(etag)
                        .lastModified(result.lastModifiedEpochMillis())
                        .header(HttpHeaders.ALLOW, "OPTIONS, PROPFIND, PROPPATCH, REPORT, GET, HEAD");
                yield "HEAD".equals(request.getMethod()) ? builder.build() : builder.body(body);
            }
            default -> methodNotAllowed("OPTIONS, PROPFIND, PROPPATCH, REPORT, GET, HEAD");
        };
    }

    /**
     * Task ids in the path are limited to hex digits and hyphens, and the ".ics" suffix is
     * stripped from the id.
     */
    @RequestMapping({
            "/calendars/{kind}/{taskId:[0-9a-fA-F\\-]+}.ics",
            "/calendars/{kind}/{taskId:[0-9a-fA-F\\-]+}.ics/"
    })
    @Operation(summary = "Access an individual task CalDAV object")
    public ResponseEntity<String> calendarObject(@PathVariable String token,
                                                 @PathVariable String kind,
                                                 @PathVariable String taskId,
                                                 HttpServletRequest request,
                                                 @RequestHeader HttpHeaders headers) {
        TaskCalendarFeed feed = resolveFeed(token);
        TaskCalendarIcsService.FeedMode mode = resolveKind(kind);
        TaskCalendarFeedResponse presentation = presentationService.toResponse(feed);
        String calendarHref = calendarHref(presentation, mode);
        TaskCalendarIcsService.CalendarTaskSnapshot snapshot = icsService.loadTaskSnapshot(
                feed.getUserId(), TaskCalendarIcsService.ReminderPolicy.fromFeed(feed), feed.getUpdatedAt());
        // Linear scan over the snapshot that skips null entries and null ids. The match compares
        // the string form of the id with the raw path segment exactly, so case must match. The
        // first match wins; no match gives 404.
        TaskCalendarIcsService.CalendarTaskEntry entry = snapshot.entries().stream()
                .filter(candidate -> candidate != null && candidate.taskId() != null)
                .filter(candidate -> Objects.equals(candidate.taskId().toString(), taskId))
                .findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Task calendar object not found"));

        // The href is rebuilt from the entry's resource name rather than from the requested path
        // segment.
        String objectHref = calendarHref + entry.resourceName();
        return switch (request.getMethod()) {
            case "OPTIONS" -> davOptions("OPTIONS, PROPFIND, GET, HEAD");
            case "PROPFIND" -> {
                feedService.recordSuccessfulFetch(feed);
                String body = icsService.renderCalendarObject(entry, mode);
                yield xmlMultiStatus(buildObjectPropfindResponse(objectHref, entry, body));
            }
            case "GET", "HEAD" -> {
                feedService.recordSuccessfulFetch(feed);
                String body = icsService.renderCalendarObject(entry, mode);
                // The ETag is a function of the rendered body, so it changes whenever the object's
                // content changes.
                String etag = icsService.computeEtag(body);
                ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                        .contentType(TEXT_CALENDAR)
                        .cacheControl(CacheControl.noCache())
                        .eTag(etag)
                        .lastModified(entry.lastModifiedEpochMillis())
                        .header(HttpHeaders.ALLOW, "OPTIONS, PROPFIND, GET, HEAD");
                yield "HEAD".equals(request.getMethod()) ? builder.build() : builder.body(body);
            }
            default -> methodNotAllowed("OPTIONS, PROPFIND, GET, HEAD");
        };
    }

    /**
     * Every endpoint starts here; a token without an active feed yields 404, not 401 or 403.
     */
    private TaskCalendarFeed resolveFeed(String token) {
        return feedService.resolveActiveFeed(token)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Task calendar not found"));
    }

    private TaskCalendarIcsService.FeedMode resolveKind(String raw) {
        if (raw == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Calendar collection not found");
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "events", "event" -> TaskCalendarIcsService.FeedMode.EVENT;
            case "todos", "todo" -> TaskCalendarIcsService.FeedMode.TODO;
            default -> throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Calendar collection not found");
        };
    }

    /**
     * Collection URLs come straight from the presentation, so they are the same hrefs the calendar
     * home advertises.
     */
    private String calendarHref(TaskCalendarFeedResponse presentation, TaskCalendarIcsService.FeedMode mode) {
        return mode == TaskCalendarIcsService.FeedMode.EVENT
                ? presentation.caldavEventsUrl()
                : presentation.caldavTodosUrl();
    }

    /**
     * The DAV header lists classes 1 and 2 plus calendar-access. Clients use it to decide whether
     * to speak CalDAV to this URL.
     */
    private ResponseEntity<String> davOptions(String allow) {
        return ResponseEntity.ok()
                .header(HttpHeaders.ALLOW, allow)
                .header("DAV", "1, 2, calendar-access")
                .header("MS-Author-Via", "DAV")
                .build();
    }

    /**
     * The body is empty; only the status and the Allow list are set.
     */
    private ResponseEntity<String> methodNotAllowed(String allow) {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .header(HttpHeaders.ALLOW, allow)
                .build();
    }

    /**
     * Every DAV XML reply uses 207 with no-cache, so clients revalidate each listing instead of
     * reusing stale ctags.
     */
    private ResponseEntity<String> xmlMultiStatus(String body) {
        return ResponseEntity.status(HttpStatus.MULTI_STATUS)
                .contentType(XML_UTF8)
                .cacheControl(CacheControl.noCache())
                .header("DAV", "1, 2, calendar-access")
                .body(body);
    }

    private String buildCalendarsHomeResponse(String calendarsHref, TaskCalendarFeedResponse presentation,
                                              String eventsCtag, String todosCtag) {
        return buildMultiStatus(
                davResponse(calendarsHref,
                        xmlProperty("d:resourcetype", "<d:collection/>"),
                        xmlProperty("d:displayname", xmlEscape("Layers Calendars"))
                ),
                davResponse(presentation.caldavEventsUrl(),
                        xmlProperty("d:resourcetype", "<d:collection/><c:calendar/>"),
                        xmlProperty("d:displayname", xmlEscape("Layers Due Tasks")),
                        xmlProperty("c:supported-calendar-component-set", "<c:comp name=\"VEVENT\"/>"),
                        xmlProperty("cs:getctag", xmlEscape(eventsCtag)),
                        xmlProperty("ical:calendar-color", xmlEscape("#1D6AE5"))
                ),
                davResponse(presentation.caldavTodosUrl(),
                        xmlProperty("d:resourcetype", "<d:collection/><c:calendar/>"),
                        xmlProperty("d:displayname", xmlEscape("Layers Task Todos")),
                        xmlProperty("c:supported-calendar-component-set", "<c:comp name=\"VTODO\"/>"),
                        xmlProperty("cs:getctag", xmlEscape(todosCtag)),
                        xmlProperty("ical:calendar-color", xmlEscape("#2E8B57"))
                )
        );
    }

    /**
     * Always lists the collection's own properties, including the supported reports:
     * calendar-query and calendar-multiget.
     */
    private String buildCalendarCollectionResponse(String calendarHref,
                                                   TaskCalendarIcsService.FeedMode mode,
                                                   TaskCalendarIcsService.CalendarTaskSnapshot snapshot,
                                                   HttpHeaders headers) {
        List<String> responses = new ArrayList<>();
        responses.add(davResponse(calendarHref,
                xmlProperty("d:resourcetype", "<d:collection/><c:calendar/>"),
                xmlProperty("d:displayname", xmlEscape(collectionDisplayName(mode))),
                xmlProperty("c:supported-calendar-component-set",
                        mode == TaskCalendarIcsService.FeedMode.EVENT ? "<c:comp name=\"VEVENT\"/>" : "<c:comp name=\"VTODO\"/>"),
                xmlProperty("cs:getctag", xmlEscape("lm-" + snapshot.lastModifiedEpochMillis())),
                xmlProperty("d:supported-report-set",
                        "<d:supported-report><d:report><c:calendar-query/></d:report></d:supported-report>"
                        + "<d:supported-report><d:report><c:calendar-multiget/></d:report></d:supported-report>")
        ));

        // Only Depth "1" adds the member objects. An absent header, "0" or "infinity" returns just
        // the collection entry.
        String depth = headers.getFirst("Depth");
        if ("1".equals(depth) && snapshot.entries() != null) {
            for (TaskCalendarIcsService.CalendarTaskEntry entry : snapshot.entries()) {
                String body = icsService.renderCalendarObject(entry, mode);
                // Each member carries its full calendar-data, so one Depth 1 PROPFIND renders
                // every task in the snapshot.
                responses.add(buildObjectResponse(calendarHref + entry.resourceName(), entry, body));
            }
        }
        return buildMultiStatus(responses.toArray(String[]::new));
    }

    /**
     * A REPORT is treated as a multiget only when the body contains "calendar-multiget" anywhere,
     * in any case. Other reports, such as calendar-query, get every entry; their filters are not
     * evaluated.
     */
    private String buildCalendarReportResponse(String calendarHref,
                                               TaskCalendarIcsService.FeedMode mode,
                                               TaskCalendarIcsService.CalendarTaskSnapshot snapshot,
                                               String requestBody) {
        List<TaskCalendarIcsService.CalendarTaskEntry> entries = snapshot.entries();
        if (requestBody != null && requestBody.toLowerCase(Locale.ROOT).contains("calendar-multiget")) {
            // Hrefs are taken from the whole body with a regex, so hrefs at any nesting level
            // count.
            List<String> hrefs = extractHrefs(requestBody);
            List<TaskCalendarIcsService.CalendarTaskEntry> requestedEntries = snapshot.entries().stream()
                    .filter(entry -> requestedCalendarObject(hrefs, calendarHref, entry.resourceName()))
                    .toList();
            // If none of the requested hrefs match, the reply falls back to the full entry list
            // rather than an empty multistatus.
            if (!requestedEntries.isEmpty()) {
                entries = requestedEntries;
            }
        }
        List<String> responses = new ArrayList<>();
        for (TaskCalendarIcsService.CalendarTaskEntry entry : entries) {
            String body = icsService.renderCalendarObject(entry, mode);
            responses.add(buildObjectResponse(calendarHref + entry.resourceName(), entry, body));
        }
        return buildMultiStatus(responses.toArray(String[]::new));
    }

    /**
     * A multistatus holding a single object response, for PROPFIND on one task.
     */
    private String buildObjectPropfindResponse(String objectHref,
                                               TaskCalendarIcsService.CalendarTaskEntry entry,
                                               String body) {
        return buildMultiStatus(buildObjectResponse(objectHref, entry, body));
    }

    /**
     * Describes one calendar object. The empty resourcetype marks it as a non-collection. The ETag
     * is wrapped in quotes here, and the body is embedded as CDATA rather than escaped.
     */
    private String buildObjectResponse(String objectHref,
                                       TaskCalendarIcsService.CalendarTaskEntry entry,
                                       String body) {
        return davResponse(objectHref,
                xmlProperty("d:resourcetype", ""),
                xmlProperty("d:getcontenttype", xmlEscape(TEXT_CALENDAR.toString())),
                xmlProperty("d:getetag", xmlEscape("\"" + icsService.computeEtag(body) + "\"")),
                xmlProperty("d:getlastmodified", xmlEscape(formatHttpDate(entry.lastModifiedEpochMillis()))),
                xmlProperty("c:calendar-data", cdata(body)),
                xmlProperty("d:displayname", xmlEscape(entry.resourceName()))
        );
    }

    /**
     * Declares the d, c, cs and ical namespace prefixes that all property names in this class rely
     * on. Null or blank responses are skipped, so callers may pass optional ones.
     */
    private String buildMultiStatus(String... responses) {
        StringBuilder out = new StringBuilder(2048);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.append("<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ical=\"http://apple.com/ns/ical/\">");
        if (responses != null) {
            for (String response : responses) {
                if (response != null && !response.isBlank()) {
                    out.append(response);
                }
            }
        }
        out.append("</d:multistatus>");
        return out.toString();
    }

    /**
     * Every property goes into a single propstat with status 200; no per-property 404 is ever
     * produced. The href is escaped here, but property bodies are inserted as given.
     */
    private String davResponse(String href, String... properties) {
        StringBuilder out = new StringBuilder(512);
        out.append("<d:response>");
        out.append("<d:href>").append(xmlEscape(href)).append("</d:href>");
        out.append("<d:propstat><d:prop>");
        if (properties != null) {
            for (String property : properties) {
                if (property != null) {
                    out.append(property);
                }
            }
        }
        out.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>");
        out.append("</d:response>");
        return out.toString();
    }

    /**
     * Wraps an escaped href in the named property, as used for principal and home-set links.
     */
    private String hrefProperty(String name, String href) {
        return "<" + name + "><d:href>" + xmlEscape(href) + "</d:href></" + name + ">";
    }

    /**
     * The body is inserted raw, so callers must escape text themselves or pass well-formed markup;
     * null becomes empty content.
     */
    private String xmlProperty(String name, String body) {
        return "<" + name + ">" + (body == null ? "" : body) + "</" + name + ">";
    }

    /**
     * Any "]]>" in the content is split across two CDATA sections. For example, "a]]>b" becomes
     * "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to "a]]>b".
     */
    private String cdata(String raw) {
        String normalized = raw == null ? "" : raw.replace("]]>", "]]]]><![CDATA[>");
        return "<![CDATA[" + normalized + "]]>";
    }

    /**
     * Ampersands are replaced first so that the entities produced by the later replacements are
     * not escaped a second time; null becomes "".
     */
    private String xmlEscape(String raw) {
        if (raw == null) {
            return "";
        }
        return raw
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Reads the whole request body as UTF-8; any failure while reading becomes a 400 response.
     */
    private String readBody(HttpServletRequest request) {
        try {
            return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to read CalDAV request", e);
        }
    }

    /**
     * Returns hrefs in document order, trimmed, with blank matches dropped; a null or blank body
     * gives an empty list.
     */
    private List<String> extractHrefs(String rawXml) {
        if (rawXml == null || rawXml.isBlank()) {
            return List.of();
        }

        List<String> hrefs = new ArrayList<>();
        Matcher matcher = HREF_PATTERN.matcher(rawXml);
        while (matcher.find()) {
            String href = matcher.group(1);
            if (href != null && !href.isBlank()) {
                hrefs.add(href.trim());
            }
        }
        return hrefs;
    }

    /**
     * A requested href matches an entry in any of four forms: the full href, its path part, the
     * collection path plus the resource name, or the bare name. For example, with collection
     * "/c/events/" and name "x.ics", both "/c/events/x.ics" and "x.ics" match.
     */
    private boolean requestedCalendarObject(List<String> hrefs, String calendarHref, String resourceName) {
        if (hrefs == null || hrefs.isEmpty() || resourceName == null || resourceName.isBlank()) {
            return false;
        }

        // The candidate forms are decoded the same way as the client's hrefs, so percent-encoded
        // input compares equal to the plain form.
        String absoluteHref = normalizeHref(calendarHref + resourceName);
        String absolutePath = normalizeHref(uriPath(absoluteHref));
        String collectionPath = normalizeHref(uriPath(calendarHref));
        String collectionRelativeHref = collectionPath + resourceName;

        for (String href : hrefs) {
            String normalized = normalizeHref(href);
            if (normalized.equals(absoluteHref)
                    || normalized.equals(absolutePath)
                    || normalized.equals(collectionRelativeHref)
                    || normalized.equals(resourceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * URLDecoder also turns "+" into a space, so a literal plus sign in an href compares as a
     * space after decoding.
     */
    private String normalizeHref(String href) {
        if (href == null || href.isBlank()) {
            return "";
        }
        String normalized = href.trim();
        try {
            normalized = URLDecoder.decode(normalized, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // Keep the original href if it is not valid URL-encoded content.
        }
        return normalized;
    }

    /**
     * Returns the decoded path of a URI, falling back to the trimmed input when the text is not a
     * valid URI or has no path (such as an opaque URI).
     */
    private String uriPath(String href) {
        if (href == null || href.isBlank()) {
            return "";
        }

        try {
            URI uri = URI.create(href.trim());
            String path = uri.getPath();
            return path == null ? href.trim() : path;
        } catch (IllegalArgumentException ignored) {
            return href.trim();
        }
    }

    /**
     * The same two names are hard-coded in buildCalendarsHomeResponse; renaming one place without
     * the other makes the home listing and the collection disagree.
     */
    private String collectionDisplayName(TaskCalendarIcsService.FeedMode mode) {
        return mode == TaskCalendarIcsService.FeedMode.EVENT
                ? "Layers Due Tasks"
                : "Layers Task Todos";
    }

    /**
     * A zero or negative timestamp is replaced by the current time, so an object with no known
     * modification time appears just modified.
     */
    private String formatHttpDate(long epochMillis) {
        if (epochMillis <= 0L) {
            epochMillis = System.currentTimeMillis();
        }
        return RFC_1123.format(Instant.ofEpochMilli(epochMillis));
    }
}
