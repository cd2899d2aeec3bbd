package com.eldanix.network.transfer;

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

// One recorded inbound transfer attempt, indexed by sender and day so attempts
// can be counted per sender per day.
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_transfer_attempt",
        indexes = @Index(name = "idx_network_transfer_attempt_key",
                columnList = "sender_node_id, attempt_day"))
public class TransferAttempt {

    /**
     * The id is stored as a 36-character text UUID.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /**
     * The index leads with this column, so lookups by sender alone, or by sender and day, can use
     * it.
     */
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    /** Calendar day of the attempt. */
    @Column(name = "attempt_day")
    private LocalDate attemptDay;

    /**
     * The exact moment is kept apart from attemptDay, so per-day counts need no timestamp range.
     */
    @Column(name = "created_at")
    private Date createdAt;
}
