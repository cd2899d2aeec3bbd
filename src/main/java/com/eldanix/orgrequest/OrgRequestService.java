/*
 * Checks an anonymous organization-connect submission, normalizes its fields and mails a
 * plain-text and an HTML summary to the configured recipient, with Reply-To set to the submitter.
 * submit clips every field first, answers 400 codes for missing required fields or a bad email,
 * quietly drops a malformed website or page tag, and then builds both bodies from one ordered
 * label map so they list the same rows. A honeypot hit gets the same 202 "sent" outcome as a real
 * send but mails nothing, and a mail failure becomes 503.
 */
package com.eldanix.orgrequest;

import com.eldanix.reminders.ReminderMailer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.HtmlUtils;

/**
 * Validates a "connect your organization" submission and mails it through {@code ReminderMailer}.
 * The mail goes to a fixed recipient ({@code to}, set in config) and Reply-To is set to the submitter,
 * so the recipient can answer with a normal reply.
 */
public class OrgRequestService {

    private static final Logger log = LoggerFactory.getLogger(OrgRequestService.class);

    /** Allowed org kinds. */
    static final Set<String> KINDS = Set.of("legal-aid-clinic", "peso-office", "ofw-center", "other");

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    /**
     * Only http or https with 1 to 190 non-whitespace characters after the scheme; a 200-character
     * clipped value is too long and is dropped.
     */
    private static final Pattern URL = Pattern.compile("^https?://[^\\s]{1,190}$");
    /**
     * Lowercase letters, digits and hyphens, 1 to 64 characters, matching the 64-character clip
     * applied to from.
     */
    private static final Pattern TAG = Pattern.compile("^[a-z0-9-]{1,64}$");

    private final ReminderMailer mailer;
    private final String to;

    /**
     * Raw JSON body; any field may be null, and hp is the honeypot field that real users leave
     * empty.
     */
    public record Request(String organization, String kind, String country, String website, String name,
                          String email, String message, String from, String hp) { }

    /** Result of a submit; {@code body()} is the JSON the controller returns. */
    public record Outcome(int status, String code) {
        Map<String, String> body() {
            // Sends and honeypot hits give {"status": code}; every error gives {"code": code}.
            return status == HttpStatus.ACCEPTED.value() ? Map.of("status", code) : Map.of("code", code);
        }
    }

    public OrgRequestService(ReminderMailer mailer, String to) {
        this.mailer = mailer;
        this.to = to;
    }

    public Outcome submit(Request r) {
        if (r == null) return new Outcome(HttpStatus.BAD_REQUEST.value(), "ERR_ORG_FIELDS");
        // Honeypot: a bot fills the hidden field; answer 202 so it learns nothing and we do not mail it.
        if (!blank(r.hp())) return new Outcome(HttpStatus.ACCEPTED.value(), "sent");

        // Clipping runs before validation, so the checks see stripped, capped values: a null field
        // becomes "" and a 150-character organization is cut to 120 rather than rejected.
        String organization = clip(r.organization(), 120);
        String kind = clip(r.kind(), 32);
        String country = clip(r.country(), 60);
        String website = clip(r.website(), 200);
        String name = clip(r.name(), 80);
        String email = clip(r.email(), 254);
        String message = clip(r.message(), 2000);
        String from = clip(r.from(), 64);

        // kind must equal a KINDS entry exactly after stripping; case is not folded, so "Other" is
        // rejected.
        if (organization.isEmpty() || name.isEmpty() || !KINDS.contains(kind)) {
            return new Outcome(HttpStatus.BAD_REQUEST.value(), "ERR_ORG_FIELDS");
        }
        if (!EMAIL.matcher(email).matches() || email.indexOf('\r') >= 0 || email.indexOf('\n') >= 0) {
            return new Outcome(HttpStatus.BAD_REQUEST.value(), "ERR_EMAIL");
        }
        // Website and page tag are optional; drop anything malformed rather than reject.
        if (!website.isEmpty() && !URL.matcher(website).matches()) website = "";
        if (!from.isEmpty() && !TAG.matcher(from).matches()) from = "";

        // LinkedHashMap keeps insertion order, so both bodies list the rows in this order.
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put("Organization", organization);
        rows.put("Type", kind);
        rows.put("Country", country);
        rows.put("Website", website);
        rows.put("Contact person", name);
        rows.put("Reply to", email);
        rows.put("Page", from);

        // With organization capped at 120 and kind at 32, the raw subject is at most 26 + 120 + 2
        // + 32 + 1 = 181 characters, so oneLine only swaps line breaks and tabs for spaces here.
        String subject = oneLine("Layers for organizations: " + organization + " (" + kind + ")");
        StringBuilder text = new StringBuilder("New request from portal.example/for-organizations\n\n");
        StringBuilder html = new StringBuilder("<p>New request from portal.example/for-organizations</p><table cellpadding=\"4\">");
        // Empty values, such as a dropped website, are left out of both bodies; only the HTML copy
        // is escaped.
        rows.forEach((label, value) -> {
            if (value.isEmpty()) return;
            text.append(label).append(": ").append(value).append('\n');
            html.append("<tr><td><b>").append(label).append("</b></td><td>")
                    .append(HtmlUtils.htmlEscape(value)).append("</td></tr>");
        });
        html.append("</table>");
        if (!message.isEmpty()) {
            text.append("\nMessage:\n").append(message).append('\n');
            html.append("<p><b>Message</b></p><p style=\"white-space:pre-wrap\">")
                    .append(HtmlUtils.htmlEscape(message)).append("</p>");
        }
        text.append("\nReply to this email to answer the organization.\n");
        html.append("<p>Reply to this email to answer the organization.</p>");

        try {
            // Reply-To carries the validated email, which the pattern keeps free of whitespace and
            // line breaks.
            mailer.send(to, subject, html.toString(), text.toString(), Map.of("Reply-To", email));
        } catch (RuntimeException e) {
            // Only the exception class name is logged, not its message or any submitted data.
            log.warn("org request mail failed: {}", e.getClass().getSimpleName());
            return new Outcome(HttpStatus.SERVICE_UNAVAILABLE.value(), "ERR_ORG_MAIL");
        }
        return new Outcome(HttpStatus.ACCEPTED.value(), "sent");
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Null becomes "", and stripping happens before the length cap, so "  abc  " with max 2 gives
     * "ab".
     */
    static String clip(String s, int max) {
        if (s == null) return "";
        String t = s.strip();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** Keep the subject a single header-safe line of at most 200 characters. */
    private static String oneLine(String s) {
        // Each run of CR, LF or tab collapses to one space before the 200-character cap.
        String t = s.replaceAll("[\\r\\n\\t]+", " ");
        return t.length() > 200 ? t.substring(0, 200) : t;
    }
}
