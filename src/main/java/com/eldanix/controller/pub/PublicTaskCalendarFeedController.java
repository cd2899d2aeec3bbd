/*
 * Serves a calendar file in iCalendar format, found by an opaque token in the path, and supports
 * conditional GET. getFeed looks up the active feed (404 if none) and picks a render mode from the
 * query or the feed's stored preference. It then records the fetch and has TaskCalendarIcsService
 * render the user's calendar with the feed's reminder policy, update time and meeting flag. The
 * render result carries an ETag and a last-modified time, which are checked against If-None-Match
 * or, failing that, If-Modified-Since to choose between a bodiless 304 and a full 200.
 */
package com.eldanix.controller.pub;

import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.service.TaskCalendarFeedService;
import com.eldanix.service.TaskCalendarIcsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/public/task-calendar")
@RequiredArgsConstructor
@Tag(name = "Public Task Calendar Feed", description = "Public token-based ICS feed endpoints")
public class PublicTaskCalendarFeedController {

    private static final MediaType TEXT_CALENDAR = MediaType.parseMediaType("text/calendar; charset=UTF-8");
    /**
     * Sent on both the 200 and the 304, so clients keep nothing and revalidate on every poll; the
     * conditional headers then decide whether a body is sent.
     */
    private static final String APPLE_SAFE_CACHE_CONTROL = "no-cache, no-store, must-revalidate";

    private final TaskCalendarFeedService feedService;
    private final TaskCalendarIcsService icsService;

    @GetMapping("/{token}.ics")
    @Operation(summary = "Fetch a public token-based task calendar feed")
    public ResponseEntity<String> getFeed(
            @PathVariable String token,
            @RequestParam(name = "mode", required = false) String modeRaw,
            @RequestHeader HttpHeaders headers) {
        // An unknown or inactive token ends the request here as a 404, before any mode parsing or
        // fetch bookkeeping.
        TaskCalendarFeed feed = feedService.resolveActiveFeed(token)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Calendar feed not found"));
        // The mode is resolved before recordSuccessfulFetch, so a bad mode value gives a 400 and
        // is not counted as a fetch.
        TaskCalendarIcsService.FeedMode mode = resolveMode(modeRaw, feed);
        // This runs before the conditional check, so a revalidation that ends in 304 is also
        // recorded as a successful fetch.
        feedService.recordSuccessfulFetch(feed);

        TaskCalendarIcsService.CalendarRenderResult result = icsService.renderCalendarResult(
                feed.getUserId(),
                mode,
                TaskCalendarIcsService.ReminderPolicy.fromFeed(feed),
                feed.getUpdatedAt(),
                feed.isIncludeMeetings());
        // The switch expression must cover every FeedMode constant, so a new mode needs a filename
        // here or this no longer compiles.
        String filename = switch (mode) {
            case EVENT -> "layers-due-tasks.ics";
            case TODO -> "layers-task-todos.ics";
            case GOOGLE -> "layers-google-calendar.ics";
        };

        String ifNoneMatch = headers.getFirst(HttpHeaders.IF_NONE_MATCH);
        // A non-blank If-None-Match takes precedence and If-Modified-Since is ignored. For
        // example, a stale ETag sent with a recent date still yields a 200.
        if (ifNoneMatch != null && !ifNoneMatch.isBlank()
                ? matchesIfNoneMatch(ifNoneMatch, result.etag())
                : isNotModifiedSince(headers.getIfModifiedSince(), result.lastModifiedEpochMillis())) {
            // A 304 carries no body but repeats the ETag, Last-Modified and cache headers so the
            // client can refresh its stored validators.
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED)
                    .header(HttpHeaders.CACHE_CONTROL, APPLE_SAFE_CACHE_CONTROL)
                    .eTag(result.etag())
                    .lastModified(result.lastModifiedEpochMillis())
                    .build();
        }

        return ResponseEntity.ok()
                .contentType(TEXT_CALENDAR)
                .header(HttpHeaders.CACHE_CONTROL, APPLE_SAFE_CACHE_CONTROL)
                .eTag(result.etag())
                .lastModified(result.lastModifiedEpochMillis())
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + filename + "\"")
                .body(result.body());
    }

    /**
     * A null or blank query falls back to the feed's stored preferred mode, then to "event". An
     * unparseable value, whether from the query or from the stored preference, becomes a 400 with
     * the parser's message.
     */
    private TaskCalendarIcsService.FeedMode resolveMode(String raw, TaskCalendarFeed feed) {
        try {
            if (raw == null || raw.isBlank()) {
                String preferredMode = feed != null && feed.getPreferredMode() != null && !feed.getPreferredMode().isBlank()
                        ? feed.getPreferredMode()
                        : "event";
                return TaskCalendarIcsService.FeedMode.fromQuery(preferredMode);
            }
            return TaskCalendarIcsService.FeedMode.fromQuery(raw);
        } catch (IllegalArgumentException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage(), ex);
        }
    }

    /**
     * Follows the comma-separated If-None-Match list: "*" matches anything, a W/ prefix is
     * dropped, and surrounding quotes are removed before an exact compare with the rendered etag.
     * For example, with the header W/"abc", "def" and the etag def, the first candidate becomes
     * abc and misses, and the second becomes def and matches.
     */
    private boolean matchesIfNoneMatch(String rawHeader, String etag) {
        if (rawHeader == null || rawHeader.isBlank() || etag == null || etag.isBlank()) {
            return false;
        }
        for (String candidate : rawHeader.split(",")) {
            String normalized = candidate == null ? "" : candidate.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            if ("*".equals(normalized)) {
                return true;
            }
            if (normalized.startsWith("W/")) {
                normalized = normalized.substring(2).trim();
            }
            if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
                normalized = normalized.substring(1, normalized.length() - 1);
            }
            if (etag.equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNotModifiedSince(long ifModifiedSince, long lastModifiedEpochMillis) {
        // Spring's getIfModifiedSince returns -1 when the header is absent or unparseable, and
        // that case always forces a full response.
        if (ifModifiedSince < 0 || lastModifiedEpochMillis < 0) {
            return false;
        }
        // For example, a header value of 2000 ms and a last modification at 1500 ms yields true,
        // so the client gets a 304.
        return lastModifiedEpochMillis <= ifModifiedSince;
    }
}
