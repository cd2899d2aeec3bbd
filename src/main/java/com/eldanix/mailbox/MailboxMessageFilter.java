package com.eldanix.mailbox;

import com.eldanix.mailbox.model.MailboxMessage;

import java.time.Instant;

/**
 * Filter dimensions for message lists: unread, with attachments, sender and
 * a received-at window.
 * <p>
 * {@code from} is a free substring over the parsed sender list (email or
 * display name) and is matched exactly in {@link #senderMatches}; a raw
 * {@code sender_json} value can only be prefiltered by substring, see
 * {@link #fromPrefilter}.
 */
public record MailboxMessageFilter(boolean unread, boolean attachments,
                                   String from, Instant since, Instant until) {

    public static final MailboxMessageFilter NONE =
            new MailboxMessageFilter(false, false, null, null, null);

    /** Longest sender text the filter admits. */
    private static final int MAX_FROM = 254;

    public MailboxMessageFilter {
        // Blank input becomes null, so a whitespace-only sender counts as no filter for isEmpty
        // and senderMatches. The length limit applies to the trimmed text.
        from = from == null || from.isBlank() ? null : from.trim();
        if (from != null && from.length() > MAX_FROM) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // The window is half-open, since inclusive and until exclusive. Equal bounds would match
        // nothing, so they are rejected too.
        if (since != null && until != null && !since.isBefore(until)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
    }

    /** Bind request parameters. Dates are ISO days (start of day, UTC) or Instants. */
    public static MailboxMessageFilter of(Boolean unread, Boolean attachments,
                                          String from, String since, String until) {
        return new MailboxMessageFilter(Boolean.TRUE.equals(unread),
                Boolean.TRUE.equals(attachments), from,
                instant(since), instant(until));
    }

    public boolean isEmpty() {
        return !unread && !attachments && from == null && since == null && until == null;
    }

    /**
     * The lowercased {@code LIKE … ESCAPE '\'} pattern for a free-substring
     * match: {@code \}, then {@code %} and {@code _} are escaped, so they
     * match literally instead of acting as wildcards.
     */
    public static String likeContains(String text) {
        // The backslash must be escaped first. Otherwise the backslashes added for % and _ would
        // be doubled again. For example, a%_b\c becomes %a\%\_b\\c%.
        String escaped = text.toLowerCase(java.util.Locale.ROOT)
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        return "%" + escaped + "%";
    }

    /**
     * The {@code sender_json} substring pattern for the sender filter, usable
     * only when the value contains no character that JSON escaping would
     * change ({@code "}, {@code \} or a control character). The pattern is a
     * superset prefilter; {@link #senderMatches} stays the exact decision.
     *
     * @return the LIKE pattern to match {@code sender_json} against, or
     *         {@code null} when there is no filter or no such pattern
     */
    public String fromPrefilter() {
        if (from == null) {
            return null;
        }
        // sender_json stores text JSON-escaped, so a quote or backslash appears there with an
        // extra backslash and a raw substring would miss it. Null means skip the prefilter and let
        // senderMatches decide alone.
        if (from.indexOf('"') >= 0 || from.indexOf('\\') >= 0) {
            return null;
        }
        for (int c = 0; c < from.length(); c++) {
            if (Character.isISOControl(from.charAt(c))) {
                return null;
            }
        }
        return likeContains(from);
    }

    private static final com.fasterxml.jackson.databind.ObjectMapper JSON =
            new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * Parse the sender JSON array and decide membership over its
     * {@code email}/{@code name} fields, case-insensitively.
     */
    public boolean senderMatches(String senderJson) {
        if (from == null) {
            return true;
        }
        // With a sender filter set, a message without a sender list never matches.
        if (senderJson == null || senderJson.isBlank()) {
            return false;
        }
        String needle = from.toLowerCase(java.util.Locale.ROOT);
        try {
            com.fasterxml.jackson.databind.JsonNode senders = JSON.readTree(senderJson);
            if (senders == null || !senders.isArray()) {
                return false;
            }
            for (com.fasterxml.jackson.databind.JsonNode sender : senders) {
                // Only text values are compared. A missing field or a non-text email or name is
                // skipped.
                for (String field : new String[] { "email", "name" }) {
                    com.fasterxml.jackson.databind.JsonNode value = sender.get(field);
                    if (value != null && value.isTextual()
                            && value.asText().toLowerCase(java.util.Locale.ROOT).contains(needle)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (com.fasterxml.jackson.core.JsonProcessingException unreadable) {
            return false;
        }
    }

    public boolean test(MailboxMessage message) {
        // A null seen state counts as unread.
        if (unread && Boolean.TRUE.equals(message.getSeen())) {
            return false;
        }
        if (attachments && !Boolean.TRUE.equals(message.getHasAttachments())) {
            return false;
        }
        if (!senderMatches(message.getSenderJson())) {
            return false;
        }
        // A message without receivedAt fails any date bound but passes when neither bound is set.
        java.time.Instant received = message.getReceivedAt() == null
                ? null : message.getReceivedAt().toInstant();
        if (since != null && (received == null || received.isBefore(since))) {
            return false;
        }
        if (until != null && (received == null || !received.isBefore(until))) {
            return false;
        }
        return true;
    }

    private static java.time.Instant instant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String text = value.trim();
        try {
            // A full Instant is tried first, then a plain yyyy-MM-dd day, which maps to 00:00 UTC
            // of that day. Anything else is rejected.
            return java.time.Instant.parse(text);
        } catch (java.time.format.DateTimeParseException notInstant) {
            try {
                return java.time.LocalDate.parse(text)
                        .atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
            } catch (java.time.format.DateTimeParseException invalid) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, invalid);
            }
        }
    }
}
