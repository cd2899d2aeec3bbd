package com.eldanix.sendlink;

import java.time.Clock;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the recipient→sender loop (see {@link SendLinkLoop}). Gated on the same
 * switch as the send-link feature it measures: enabled unless a deployment sets
 * `layers.send-link.enabled=false`. The
 * {@link org.springframework.beans.factory.ObjectProvider} references tolerate a
 * missing {@link SendLinkAnalytics} (the signup/became-sender events then go
 * analytics-silent).
 */
@Configuration
@org.springframework.context.annotation.Profile("server")   // server binding only
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SendLinkLoopConfig {

    /**
     * analytics, attachments, items and gate come through ObjectProvider, so this bean is built
     * even when those beans are absent.
     */
    @Bean
    SendLinkLoop sendLinkLoop(JdbcTemplate jdbc, SendLinkStore links,
                              org.springframework.beans.factory.ObjectProvider<SendLinkAnalytics> analytics,
                              com.eldanix.repository.UserRepository users,
                              org.springframework.beans.factory.ObjectProvider<com.eldanix.service.AttachmentService> attachments,
                              org.springframework.beans.factory.ObjectProvider<com.eldanix.repository.EntityManager> items,
                              org.springframework.beans.factory.ObjectProvider<com.eldanix.controller.pub.PublicItemGate> gate) {
        // Analytics is resolved once, here. If it is absent, the loop holds null and emits no
        // events.
        SendLinkLoop loop = new SendLinkLoop(jdbc, links, analytics.getIfAvailable(),
                id -> users.findById(id).map(com.eldanix.model.User::getEmail),
                Clock.systemUTC());

        // The form leg: a live form resolved by id.
        loop.setForms(formId -> formRef(jdbc, formId));

        // The drive leg resolves only when the drive feature's beans are present
        // on this deployment.
        loop.setDrive(attachmentId -> {
            // The drive beans are looked up on every call, not at wiring time. The resolver
            // returns empty while any of the three is missing.
            com.eldanix.service.AttachmentService a = attachments.getIfAvailable();
            com.eldanix.repository.EntityManager e = items.getIfAvailable();
            com.eldanix.controller.pub.PublicItemGate g = gate.getIfAvailable();
            if (a == null || e == null || g == null) return java.util.Optional.empty();
            // A new DrivePublications is built for each lookup.
            return new DrivePublications(a, e, g).published(attachmentId);
        });

        // The booking leg: an enabled booking page resolved by its public code.
        loop.setBookings(code -> bookingRef(jdbc, code));

        return loop;
    }

    /** The enabled booking page behind a public code, if it still exists. */
    static java.util.Optional<SendLinkLoop.BookingRef> bookingRef(
            JdbcTemplate jdbc, String code) {
        // Same 22-character check as the booking leg, so a null or odd code runs no query.
        if (code == null || !code.matches("[A-Za-z0-9_-]{22}")) return java.util.Optional.empty();
        // Only enabled pages resolve. The ids are trimmed before parsing.
        java.util.List<SendLinkLoop.BookingRef> rows = jdbc.query(
                "SELECT id, owner_user_id, created_at FROM booking_pages"
                        + " WHERE public_code = ? AND enabled = TRUE",
                (rs, i) -> new SendLinkLoop.BookingRef(
                        UUID.fromString(rs.getString("id").trim()),
                        UUID.fromString(rs.getString("owner_user_id").trim()),
                        rs.getTimestamp("created_at").toInstant()), code);
        // If several rows match, the first one returned is used.
        return rows.stream().findFirst();
    }

    /**
     * Minimal forms lookup: the owner and creation time of a form that is not
     * deleted, if any. A blank owner resolves to null.
     */
    static java.util.Optional<SendLinkLoop.FormRef> formRef(JdbcTemplate jdbc, UUID formId) {
        // A deleted form resolves to empty. A null createdat passes through as null, and the loop
        // then dates the link at signup time.
        java.util.List<SendLinkLoop.FormRef> rows = jdbc.query(
                "SELECT created_by, createdat FROM forms WHERE id = ? AND is_deleted = FALSE",
                (rs, i) -> {
                    // A blank owner becomes null. No user id equals null, so the self-signup check
                    // never skips such a form.
                    String owner = rs.getString("created_by");
                    java.sql.Timestamp at = rs.getTimestamp("createdat");
                    return new SendLinkLoop.FormRef(
                            owner == null || owner.isBlank() ? null : UUID.fromString(owner.trim()),
                            at == null ? null : at.toInstant());
                }, formId.toString());
        return rows.stream().findFirst();
    }
}
