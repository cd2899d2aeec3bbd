package com.eldanix.recordingretention;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Row = the workspace chose to retain its recordings a limited number of days.
 * Deleting the row restores the default, where recordings are kept indefinitely.
 */
@Entity
@Table(name = "workspace_recording_retention")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class RecordingRetention {

    /**
     * Keyed by workspace, so there is at most one period per workspace, and a new save replaces
     * it.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    /**
     * RecordingRetentionService.set keeps this within [MIN_DAYS, MAX_DAYS]. The sweep subtracts
     * this many days from its run time.
     */
    @Column(name = "days", nullable = false)
    private int days;

    /** The workspace admin who set the period. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "set_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID setBy;

    /**
     * Rewritten with the current time on every set.
     */
    @Column(name = "set_at", nullable = false)
    private Date setAt;
}
