/*
 * Maps form_scorings, which holds one form's pass threshold, answer key, topics and key version,
 * along with who changed them and when.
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

/**
 * Scoring settings of one form, keyed by the form id.
 */
@Entity
@Table(name = "form_scorings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FormScoring {

    /**
     * The form id is the primary key and has no default, so it must be set before saving, and a
     * form can have at most one row.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID formId;

    @Builder.Default
    private boolean enabled = false;

    private Integer passPercent;

    @Builder.Default
    private boolean revealToRespondent = true;

    private String retakePolicy;

    @Column(columnDefinition = "TEXT")
    private String answerKey;

    @Column(columnDefinition = "TEXT")
    private String topics;

    /**
     * Primitive, so it is 0 until set; FormSubmissionScore carries a keyVersion of its own.
     */
    private int keyVersion;

    private Date updatedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID updatedBy;
}
