/*
 * A JPA entity for one row of the network_knowledge_event table, with an index on created_at for
 * reading by time. Lombok supplies accessors, a builder and both constructors. The event kind is
 * kept as plain text rather than a mapped enum, and the UUID key is stored as 36-character text.
 */
package com.eldanix.network.knowledge;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Строка журнала обмена знаниями: принятие, отказ или публикация снимка,
 * наблюдения или объявления.
 */
@Entity
@Table(name = "network_knowledge_event",
        indexes = {
                @Index(name = "idx_network_knowledge_event_at", columnList = "created_at")
        })
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeEvent {

    // Rows hold these names as text in the event column, so renaming a constant leaves older rows
    // with the old name.
    public enum Event {
        SNAPSHOT_RECEIVED,
        SNAPSHOT_STALE,
        SNAPSHOT_REFUSED,
        SNAPSHOT_PUBLISHED,
        OBSERVATION_RECEIVED,
        OBSERVATION_REFUSED,
        CLAIM_RECEIVED,
        CLAIM_REFUSED
    }

    // No generator is declared, so the id must be set before saving; the CHAR type stores the UUID
    // in its 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    /** {@link Event} в виде строки. */
    @Column(name = "event", length = 48)
    private String event;

    /** Кто вызвал событие. */
    @Column(name = "actor", length = 64)
    private String actor;

    // Up to 128 characters, twice the width allowed for node ids.
    @Column(name = "snapshot_id", length = 128)
    private String snapshotId;

    @Column(name = "publisher_node_id", length = 64)
    private String publisherNodeId;

    /** Причина, обрезанная до 500 символов. */
    @Column(name = "reason", length = 500)
    private String reason;

    /** Детали события в виде JSON. */
    @Column(name = "details", columnDefinition = "TEXT")
    private String details;

    // Has no default here, so rows saved without it have no time and cannot be placed by the
    // created_at index.
    @Column(name = "created_at")
    private Date createdAt;
}
