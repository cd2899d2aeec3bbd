/*
 * Persists one row per user and card, recording where that card stands for that user: a free-form
 * state with a pending reason, a set of event timestamps, counters for call and test-call
 * attempts, and links to a bundle file, page and project. The composite key is userId plus cardId,
 * mapped through UserCardStateId.
 */
package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "user_card_state")
@IdClass(UserCardStateId.class)
@Getter
@Setter
public class UserCardState {
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;
    @Id
    @Column(name = "card_id")
    private String cardId;

    private String state;
    @Column(name = "pending_reason")
    private String pendingReason;
    @Column(name = "activated_at")
    private Date activatedAt;

    @Column(name = "snoozed_until")
    private Date snoozedUntil;
    @Column(name = "last_knock_at")
    private Date lastKnockAt;

    @Column(name = "first_contact_at")
    private Date firstContactAt;
    @Column(name = "last_call_at")
    private Date lastCallAt;
    @Column(name = "last_answered_at")
    private Date lastAnsweredAt;
    /**
     * This is a primitive int with a non-null column, so a freshly built entity saves 0 and a null
     * in the database cannot be loaded into it.
     */
    @Column(name = "call_attempts", nullable = false)
    private int callAttempts;
    @Column(name = "last_summary_on")
    private LocalDate lastSummaryOn;

    // UUID хранятся строкой CHAR(36).
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "bundle_file_id", columnDefinition = "CHAR(36)")
    private UUID bundleFileId;
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "bundle_page_id", columnDefinition = "CHAR(36)")
    private UUID bundlePageId;
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "bundle_project_id", columnDefinition = "CHAR(36)")
    private UUID bundleProjectId;

    // Состояние тестового звонка.
    @Column(name = "test_call_at")
    private Date testCallAt;
    @Column(name = "test_call_window_at")
    private Date testCallWindowAt;
    @Column(name = "test_call_count", nullable = false)
    private int testCallCount;

}
