package com.eldanix.service;

import com.eldanix.dto.calendar.TaskCalendarFeedResponse;
import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.util.PublicRequestUrlUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TaskCalendarFeedPresentationService {

    /**
     * Request attribute key, namespaced by this class's name; a nonblank String stored under it
     * replaces the token-based CalDAV base URL for that request only.
     */
    public static final String CALDAV_BASE_URL_OVERRIDE_ATTRIBUTE =
        TaskCalendarFeedPresentationService.class.getName() + ".caldavBaseUrlOverride";

    private static final String SCOPE = "personal_due_tasks";
    private static final String CALENDAR_NAME = "Layers Due Tasks";

    public TaskCalendarFeedResponse toResponse(TaskCalendarFeed feed) {
        // No email is passed, so the CalDAV username and app password come out null even for an
        // active feed.
        return toResponse(feed, null);
    }

    public TaskCalendarFeedResponse toSummaryResponse(TaskCalendarFeed feed) {
        if (feed == null) {
            return null;
        }
        // Uses the same activity rule as the full response, but unlike toResponse it accepts a
        // null feed and returns null.
        boolean active = feed.getRevokedAt() == null && feed.getToken() != null && !feed.getToken().isBlank();
        return new TaskCalendarFeedResponse(
            SCOPE,
            CALENDAR_NAME,
            feed.getPreferredMode(),
            feed.isIncludeMeetings(),
            feed.isReminderEnabled(),
            feed.getReminderMinutesBefore(),
            feed.getReminderLocalTimeMinutes(),
            feed.getTimeZone(),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            feed.getCreatedAt(),
            feed.getUpdatedAt(),
            feed.getLastUsedAt(),
            active
        );
    }

    public TaskCalendarFeedResponse toResponse(TaskCalendarFeed feed, String email) {
        boolean active = feed.getRevokedAt() == null && feed.getToken() != null && !feed.getToken().isBlank();
        // Each URL is null for an inactive feed, which keeps null eventUrl and caldavUrl values
        // away from the UriComponentsBuilder calls below.
        String eventUrl = active ? buildEventUrl(feed.getToken()) : null;
        String googleUrl = active ? buildGoogleUrl(feed.getToken()) : null;
        String todoUrl = active
            ? UriComponentsBuilder.fromUriString(eventUrl).queryParam("mode", "todo").toUriString()
            : null;
        String caldavUrl = active ? buildCaldavUrl(feed.getToken()) : null;
        // The collection paths are appended after the base's trailing slash, so
        // .../public/task-caldav/abc/ becomes .../public/task-caldav/abc/calendars/events/.
        String caldavEventsUrl = active ? UriComponentsBuilder.fromUriString(caldavUrl).path("calendars/events/").toUriString() : null;
        String caldavTodosUrl = active ? UriComponentsBuilder.fromUriString(caldavUrl).path("calendars/todos/").toUriString() : null;
        String caldavAccountUrl = active
            ? UriComponentsBuilder.fromUriString(PublicRequestUrlUtils.currentContextPath()).path("/caldav/").toUriString()
            : null;
        String caldavAccountUsername = active ? normalizeEmail(email) : null;
        // The feed token doubles as the CalDAV app password, but only when a username is present;
        // TaskCalendarAccountAuthService accepts this same token as the Basic password.
        String caldavAppPassword = active && caldavAccountUsername != null && !caldavAccountUsername.isBlank()
            ? feed.getToken()
            : null;

        return new TaskCalendarFeedResponse(
            SCOPE,
            CALENDAR_NAME,
            feed.getPreferredMode(),
            feed.isIncludeMeetings(),
            feed.isReminderEnabled(),
            feed.getReminderMinutesBefore(),
            feed.getReminderLocalTimeMinutes(),
            feed.getTimeZone(),
            eventUrl,
            toWebcal(eventUrl),
            googleUrl,
            toWebcal(googleUrl),
            todoUrl,
            toWebcal(todoUrl),
            caldavUrl,
            caldavEventsUrl,
            caldavTodosUrl,
            caldavAccountUrl,
            caldavAccountUsername,
            caldavAppPassword,
            feed.getCreatedAt(),
            feed.getUpdatedAt(),
            feed.getLastUsedAt(),
            active
        );
    }

    private String buildEventUrl(String token) {
        return UriComponentsBuilder.fromUriString(PublicRequestUrlUtils.currentContextPath())
            .path("/public/task-calendar/")
            .path(token)
            .path(".ics")
            .toUriString();
    }

    private String buildGoogleUrl(String token) {
        // Adds mode=google to the event URL, giving .../abc.ics?mode=google.
        return UriComponentsBuilder.fromUriString(buildEventUrl(token))
            .queryParam("mode", "google")
            .toUriString();
    }

    private String buildCaldavUrl(String token) {
        String override = caldavBaseUrlOverride();
        // An override replaces the whole base, so in that case the token does not appear in the
        // CalDAV URLs.
        if (override != null) {
            return ensureTrailingSlash(override);
        }
        return UriComponentsBuilder.fromUriString(PublicRequestUrlUtils.currentContextPath())
            .path("/public/task-caldav/")
            .path(token)
            .path("/")
            .toUriString();
    }

    private String toWebcal(String httpsUrl) {
        if (httpsUrl == null || httpsUrl.isBlank()) {
            return httpsUrl;
        }
        if (httpsUrl.startsWith("https://")) {
            return "webcal://" + httpsUrl.substring("https://".length());
        }
        if (httpsUrl.startsWith("http://")) {
            return "webcal://" + httpsUrl.substring("http://".length());
        }
        return httpsUrl;
    }

    private String normalizeEmail(String email) {
        if (email == null || email.isBlank()) {
            return null;
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private String caldavBaseUrlOverride() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, with no bound attributes or a non-servlet kind, there is no
        // override.
        if (!(attributes instanceof ServletRequestAttributes servletAttributes)) {
            return null;
        }
        HttpServletRequest request = servletAttributes.getRequest();
        Object raw = request.getAttribute(CALDAV_BASE_URL_OVERRIDE_ATTRIBUTE);
        if (!(raw instanceof String value) || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private String ensureTrailingSlash(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        String out = value.trim();
        return out.endsWith("/") ? out : out + "/";
    }
}
