/*
 * Maps form_topic_progress, a row pairing a form, a visitor and a topic id with a completed flag
 * and its time.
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
@Table(name = "form_topic_progress")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FormTopicProgress {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID formId;

    /**
     * The visitor and topic are non-null strings, not UUIDs, so they can hold identifiers in any
     * text form.
     */
    @Column(name = "visitor_id", nullable = false)
    private String visitorId;

    @Column(name = "topic_id", nullable = false)
    private String topicId;

    /**
     * False by default, also for built rows.
     */
    @Builder.Default
    private boolean completed = false;

    private Date completedAt;

    private Date createdAt;

    private Date updatedAt;
}
