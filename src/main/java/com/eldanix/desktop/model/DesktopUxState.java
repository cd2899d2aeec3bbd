package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Local (per desktop server) UX state for the shell:
 * - tracks whether the user acked Daily Pulse for this serverUrl
 * - tracks when the user last acked the inbox
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "desktop_ux_state",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_dux_server", columnNames = {"server_url"})
        },
        indexes = {
                @Index(name = "idx_dux_server", columnList = "server_url")
        }
)
public class DesktopUxState {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Unique (uq_dux_server), so there is at most one UX state row per server URL, up to 512
    // characters.
    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    /** When user acknowledged Daily Pulse for this serverUrl (nullable = not acked yet). */
    @Column(name = "pulse_acked_at")
    private Instant pulseAckedAt;

    /** When user last acked/seen inbox (nullable = never). */
    @Column(name = "inbox_acked_at")
    private Instant inboxAckedAt;

    // Builder.Default keeps this default when built through the builder; otherwise the builder
    // would leave it null and break nullable = false.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    // Has no default and may stay null until a caller sets it.
    @Column(name = "updated_at")
    private Instant updatedAt;
}
