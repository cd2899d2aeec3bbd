package com.eldanix.network.primarycontact;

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
 * One admission slot for an inter-node Primary Contact message, keyed by the sender node
 * and the day the message was admitted.
 */
@Entity
@Table(name = "network_primary_contact_attempt", indexes = {
        @Index(name = "idx_network_pca_key", columnList = "sender_node_id, attempt_day")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PrimaryContactAttempt {

    // Each admitted message adds its own row with a fresh id. The day's tally is the number of
    // rows sharing sender_node_id and attempt_day, and the composite index serves that count.
    // Which time zone decides attemptDay is up to the caller.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** The sender node this slot belongs to. */
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    /** Day of the admitted message, used as the per-day counting bucket. */
    @Column(name = "attempt_day")
    private LocalDate attemptDay;

    @Column(name = "created_at")
    private Date createdAt;
}
