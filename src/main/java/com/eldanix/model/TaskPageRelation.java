/*
 * Links a task to a page in task_page_relations, with an optional relation type of up to 32
 * characters, the creating id and a creation time. Lombok generates a builder that keeps the
 * random id.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "task_page_relations")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaskPageRelation {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Both the task and page ids are required. createdBy and createdAt are nullable and are not
     * filled in by the entity.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "task_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID taskId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID pageId;

    @Column(name = "relation_type", length = 32)
    private String relationType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at")
    private Date createdAt;
}
