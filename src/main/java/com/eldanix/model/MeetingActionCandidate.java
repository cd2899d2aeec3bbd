package com.eldanix.model;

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
 * Une action candidate extraite par l'analyse IA d'une réunion.
 */
@Entity
@Table(name = "meeting_action_candidates")
@Getter
@Setter
public class MeetingActionCandidate {

    // ── Identité ────────────────────────────────────────────────────────────

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /**
     * The id has no generator, so set it before persist. Every candidate must reference a
     * recording.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID recordingId;

    /** Référence à la pièce jointe source. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    /** Référence à la révision source. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_revision_id", columnDefinition = "CHAR(36)")
    private UUID sourceRevisionId;

    // ── Contenu proposé ────────────────────────────────────────────────────────

    /** Empreinte du candidat. */
    @Column(name = "fingerprint", nullable = false, length = 64)
    private String fingerprint;

    /**
     * The column definition limits this to 1000 characters.
     */
    @Column(name = "text", nullable = false, length = 1000)
    private String text;

    /**
     * This holds the resolved assignee key. The original wording is kept separately in
     * proposedAssigneeText, and either may be null.
     */
    @Column(name = "proposed_assignee_key", length = 255)
    private String proposedAssigneeKey;

    /** Date d'échéance proposée, stockée en texte ; peut être {@code null}. */
    @Column(name = "proposed_due_date", length = 32)
    private String proposedDueDate;

    /**
     * This is required, and no allowed values are defined in this class.
     */
    @Column(name = "commitment_type", nullable = false, length = 64)
    private String commitmentType;

    /** Éléments de preuve sérialisés en JSON. */
    @Column(name = "evidence_json", nullable = false, columnDefinition = "TEXT")
    private String evidenceJson;

    // ── États ──────────────────────────────────────────────────────────────────

    @Column(name = "validation_status", nullable = false, length = 32)
    private String validationStatus;

    /**
     * Both validationStatus and userDecision are non-null with no default, so both must be set
     * before the first save.
     */
    @Column(name = "user_decision", nullable = false, length = 32)
    private String userDecision;

    /**
     * This is required, whereas the source, task and analysis references may be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID createdBy;

    /** Référence à la tâche résultante ; peut être {@code null}. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "resulting_task_id", columnDefinition = "CHAR(36)")
    private UUID resultingTaskId;

    // ── Traçabilité vers l'analyse ────────────────────────────────────────────

    /** Finding correspondant à ce candidat ; peut être {@code null}. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "finding_id", columnDefinition = "CHAR(36)")
    private UUID findingId;

    /** Exécution d'analyse lors de laquelle ce candidat a été extrait. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    /** Score de confiance de l'analyse pour ce candidat. */
    @Column(name = "confidence")
    private Double confidence;

    /** Statut d'action de la finding correspondante. */
    @Column(name = "action_status", length = 32)
    private String actionStatus;

    /** Statut de vérification de la finding correspondante. */
    @Column(name = "verification_status", length = 32)
    private String verificationStatus;

    /** Formulation textuelle de l'assigné proposé. */
    @Column(name = "proposed_assignee_text", length = 255)
    private String proposedAssigneeText;

    /** Formulation textuelle de l'échéance proposée. */
    @Column(name = "proposed_due_text", length = 255)
    private String proposedDueText;

    // ── Métadonnées ────────────────────────────────────────────────────────────

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * This class has no defaults or lifecycle callbacks for createdAt and updatedAt, so the caller
     * sets both and refreshes updatedAt on each change.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
