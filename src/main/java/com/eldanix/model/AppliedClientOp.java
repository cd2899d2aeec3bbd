/*
 * Records one client sync operation as applied for a user and device. The unique key on user,
 * device and client_op_id makes a second insert of the same operation for the same pair fail. The
 * indexes support lookups by user, by device and by applied_at.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Отметка о применённой sync-операции клиента: пользователь/устройство → client_op_id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "applied_client_ops",
        uniqueConstraints = @UniqueConstraint(name = "uk_applied_client_ops_user_device_op",
                columnNames = {"user_id", "device_id", "client_op_id"}),
        indexes = {
                @Index(name = "idx_applied_client_ops_user", columnList = "user_id"),
                @Index(name = "idx_applied_client_ops_device", columnList = "device_id"),
                @Index(name = "idx_applied_client_ops_applied_at", columnList = "applied_at")
        })
public class AppliedClientOp {
    // This has no generator, so the caller must set the id before persisting. It is stored in its
    // 36-character text form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // Unlike device_id, this may be null. Under SQL unique-constraint rules nulls count as
    // distinct, so rows with a null user_id are not deduplicated by the unique key.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "device_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID deviceId;

    /** Идентификатор операции, присланный клиентом. */
    @Column(name = "client_op_id", nullable = false, length = 128)
    private String clientOpId;

    // This is required and indexed, so rows can be selected by when they were applied.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "applied_at", nullable = false)
    private Date appliedAt;
}
