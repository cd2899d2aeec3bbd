/*
 * A JPA entity recording one inbound contact request against its sender's daily quota. Rows are
 * counted per sender and day, and days before a cutoff are purged, both through the repository.
 */
package com.eldanix.network.confirmation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One new inbound contact request charged to its sender's daily quota, keyed by the sender node
 * and the UTC day it arrived.
 */
@Entity
@Table(name = "network_contact_request_attempt", indexes = {
        @Index(name = "idx_network_cra_key", columnList = "sender_node_id, attempt_day")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ContactRequestAttempt {

    // Stored as a 36-character string, not a native UUID column.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    // Leads, with the sender, the composite index that serves the per-sender, per-day count.
    @Column(name = "attempt_day")
    private LocalDate attemptDay;

    // Informational only: counting and purging go by attemptDay.
    @Column(name = "created_at")
    private Date createdAt;
}
