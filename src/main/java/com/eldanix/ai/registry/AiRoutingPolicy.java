/*
 * One step of a feature's model queue: rows sharing a feature are ordered by position, each
 * pointing to a model.
 */
package com.eldanix.ai.registry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Шаг очереди фичи: модель на заданной позиции. */
@Getter @Setter
@Entity
@Table(name = "ai_routing_policy")
public class AiRoutingPolicy {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * Holds the feature's enum name.
     */
    @Column(nullable = false, length = 32)
    private String feature;

    /**
     * Zero-based and consecutive as written by save; queues are read in ascending order.
     */
    @Column(nullable = false)
    private int position;

    /**
     * Steps whose model no longer exists are skipped when the queue is read.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "model_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID modelId;
}
