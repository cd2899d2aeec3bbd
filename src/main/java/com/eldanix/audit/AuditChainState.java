/*
 * JPA entity keeping the latest sequence number and hash for each audit scope, one row per scope
 * string. Lifecycle callbacks fill in the update time and a default hash.
 */
package com.eldanix.audit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "audit_chain_state")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditChainState {

    @Id
    @Column(name = "scope", length = 80, nullable = false)
    private String scope;

    @Column(name = "last_seq", nullable = false)
    private long lastSeq;

    /**
     * 64 characters, which fits the default of 64 zeros set in prePersist.
     */
    @Column(name = "last_hash", length = 64, nullable = false)
    private String lastHash;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @PrePersist
    private void prePersist() {
        // Only fills the time when it is unset, so a time supplied through the builder is kept on
        // insert.
        if (updatedAt == null) updatedAt = Instant.now();
        // A null or blank hash is replaced by 64 zeros before the first insert, which satisfies
        // the non-null column.
        if (lastHash == null || lastHash.isBlank()) {
            lastHash = "0000000000000000000000000000000000000000000000000000000000000000";
        }
    }

    @PreUpdate
    private void preUpdate() {
        // Every update overwrites updatedAt with the current time, replacing any value set by
        // hand.
        updatedAt = Instant.now();
    }
}
