/*
 * JPA entity for table ai_feature_toggle. Each row stores one on/off flag for a feature name,
 * either for the whole node (scope NODE, null workspaceId) or for one workspace (scope WORKSPACE).
 * UUID columns are stored as 36-character text.
 */
package com.eldanix.ai.registry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Переключатель возможности ИИ: строка на узел (workspaceId == null) или на пространство.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_feature_toggle")
public class AiFeatureToggle {

    /**
     * These are the scope values AiFeatureToggles writes. A NODE row keeps workspaceId null; a
     * WORKSPACE row always carries one.
     */
    public static final String SCOPE_NODE = "NODE";
    public static final String SCOPE_WORKSPACE = "WORKSPACE";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /** {@code AiFeature}. */
    @Column(length = 32, nullable = false)
    private String feature;

    @Column(length = 16, nullable = false)
    private String scope;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(nullable = false)
    private boolean enabled;

    /**
     * Node-level writes pass a null actor, so this field is null on NODE rows.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "updated_by", columnDefinition = "CHAR(36)")
    private UUID updatedBy;

    @Column(name = "updated_at")
    private Date updatedAt;
}
