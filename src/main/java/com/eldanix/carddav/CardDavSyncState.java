/*
 * JPA entity holding one change counter per owner in the carddav_sync_state table, keyed by the
 * owner's UUID stored as a 36-character string.
 */
package com.eldanix.carddav;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "carddav_sync_state")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CardDavSyncState {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerId;

    /**
     * Starts at zero through both the builder default and the column default, so rows created by
     * either path begin at the same value.
     */
    @Column(name = "change_seq", nullable = false)
    @ColumnDefault("0")
    @Builder.Default
    private long changeSeq = 0L;
}
