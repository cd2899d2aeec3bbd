/*
 * JPA entity for one channel_draft row: a post's text, its attached action and optional page, SEO
 * and sources JSON, all stored as TEXT columns. UUIDs map to CHAR(36) strings. Status is a plain
 * string drawn from the constants below. Decision fields stay nullable until someone decides.
 */
package com.eldanix.channels;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A channel post held for approval.
 * <p>
 * Status moves PENDING → PUBLISHING → PUBLISHED, or PENDING → REJECTED.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Entity
@Table(name = "channel_draft")
public class ChannelDraft {

    /**
     * The repository's claim, edit and reject queries each match only rows in this status, so
     * PENDING is the sole state a draft can leave by those paths.
     */
    public static final String PENDING = "PENDING";
    /** Approve won the claim; publishing is in flight. */
    public static final String PUBLISHING = "PUBLISHING";
    public static final String PUBLISHED = "PUBLISHED";
    /**
     * The repository queries spell these status values as string literals, so changing a value
     * here must be matched in those queries.
     */
    public static final String REJECTED = "REJECTED";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    @Column(name = "text", columnDefinition = "TEXT", nullable = false)
    private String text;

    /** The attached action, as JSON. */
    @Column(name = "action_json", columnDefinition = "TEXT", nullable = false)
    private String actionJson;

    @Column(name = "page_json", columnDefinition = "TEXT")
    private String pageJson;

    @Column(name = "seo_json", columnDefinition = "TEXT")
    private String seoJson;

    @Column(name = "sources_json", columnDefinition = "TEXT")
    private String sourcesJson;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_until")
    private Date validUntil;

    /**
     * Paired with roomId in the repository lookup, so one room holds at most one draft per key
     * only if the caller checks before inserting.
     */
    @Column(name = "dedupe_key", length = 128, nullable = false)
    private String dedupeKey;

    /**
     * New instances start PENDING. The 16-character limit fits the longest constant, PUBLISHING,
     * which has ten characters.
     */
    @Column(name = "status", length = 16, nullable = false)
    private String status = PENDING;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decided_by", columnDefinition = "CHAR(36)")
    private UUID decidedBy;

    /**
     * Only the reject query shown sets this together with decidedBy. Both stay null while a draft
     * is pending.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "decided_at")
    private Date decidedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)")
    private UUID messageId;

    /** When the PUBLISHING claim was taken; stale claims are released back to PENDING. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "claimed_at")
    private Date claimedAt;
}
