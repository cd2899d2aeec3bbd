/*
 * Maps one scored attempt at a form: the submission and visitor it belongs to, points and percent,
 * a pass result, the attempt number and per-question detail as text.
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
@Table(name = "form_submission_scores")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FormSubmissionScore {

    /**
     * A fresh random UUID, also when built, since the builder keeps this default.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "submission_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID submissionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID formId;

    @Column(name = "visitor_id")
    private String visitorId;

    private double totalPoints;

    private double maxPoints;

    private double percent;

    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean passed;

    private int attemptNo;

    /**
     * Defaults to false for built scores too.
     */
    @Builder.Default
    private boolean pendingManualReview = false;

    private int keyVersion;

    @Column(columnDefinition = "TEXT")
    private String perQuestion;

    @Column(name = "scored_at")
    private Date scoredAt;
}
