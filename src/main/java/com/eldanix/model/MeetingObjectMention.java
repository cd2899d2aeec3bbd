/*
 * JPA entity recording one resolved reference to an object inside a meeting transcript, with its
 * time and character span, the text heard, its review state and an optional sentiment evaluation.
 * Each row ties one spoken surface form to one candidate object. Rows sharing occurrenceKey are
 * the alternatives for a single mention, and candidateCount says how many there are. The string
 * constants list the values used in the state, origin, method and sentiment columns, which are
 * plain strings in the database. The two helper methods only read the sentiment fields and
 * startMs; they change nothing.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The indexes cover lookups by source attachment and state, by target object, by occurrence key,
 * by workspace and state, and by target object plus sentiment.
 */
@Getter
@Setter
@Entity
@Table(
        name = "meeting_object_mentions",
        indexes = {
                @Index(name = "idx_meeting_mention_source",
                        columnList = "source_attachment_id,state"),
                @Index(name = "idx_meeting_mention_object",
                        columnList = "object_type,object_id"),
                @Index(name = "idx_meeting_mention_occurrence",
                        columnList = "occurrence_key"),
                @Index(name = "idx_meeting_mention_workspace",
                        columnList = "workspace_id,state"),
                @Index(name = "idx_meeting_mention_object_sentiment",
                        columnList = "object_type,object_id,sentiment")
        }
)
public class MeetingObjectMention {

    // Values for the state column; a new instance starts as SUGGESTED through the field default.
    public static final String STATE_CONFIRMED = "CONFIRMED";
    public static final String STATE_SUGGESTED = "SUGGESTED";
    public static final String STATE_REJECTED = "REJECTED";

    // Values for the origin column; the field default is AUTO.
    public static final String ORIGIN_AUTO = "AUTO";
    public static final String ORIGIN_MANUAL = "MANUAL";

    // Values for the method column; the field default is NAME.
    public static final String METHOD_NAME = "NAME";
    public static final String METHOD_NAME_IN_ROOM = "NAME_IN_ROOM";
    public static final String METHOD_ROLE_AT_DATE = "ROLE_AT_DATE";
    public static final String METHOD_HUMAN = "HUMAN";

    // Values for the sentiment column; visibleSentiment reads null the same way as NEUTRAL.
    public static final String SENTIMENT_POSITIVE = "POSITIVE";
    public static final String SENTIMENT_NEGATIVE = "NEGATIVE";
    public static final String SENTIMENT_NEUTRAL = "NEUTRAL";

    // Values for sentimentMethod; this class does not check them against the column.
    public static final String SENTIMENT_METHOD_AUTO = "AUTO";
    public static final String SENTIMENT_METHOD_HUMAN = "HUMAN";

    // The id is generated in Java when the object is built, so a new instance has its key before
    // it is persisted; the CHAR mapping stores it as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_segment_id", columnDefinition = "CHAR(36)")
    private UUID transcriptSegmentId;

    // The time span is nullable; without startMs, visibleSentiment hides any non-neutral
    // sentiment.
    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    // Character offsets are optional and are not checked against each other or against the quote.
    @Column(name = "char_start")
    private Integer charStart;

    @Column(name = "char_end")
    private Integer charEnd;

    @Column(name = "surface_form", length = 512, nullable = false)
    private String surfaceForm;

    @Column(name = "quote", length = 2000)
    private String quote;

    @Column(name = "speaker_key", length = 255)
    private String speakerKey;

    @Column(name = "object_type", length = 32, nullable = false)
    private String objectType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "object_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID objectId;

    /**
     * Nombre denormalizado junto a object_id.
     */
    @Column(name = "resolved_name", length = 255)
    private String resolvedName;

    /**
     * UUID sintético compartido por todas las filas que representan la misma ocurrencia
     * lógica en un recording.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "occurrence_key", columnDefinition = "CHAR(36)", nullable = false)
    private UUID occurrenceKey;

    /**
     * 1 = desambiguada. &gt;1 = ambigua (total de objetos compartiendo el alias).
     */
    @Column(name = "candidate_count", nullable = false)
    private int candidateCount = 1;

    // Review state defaults to SUGGESTED, so a row needs an explicit change to become CONFIRMED or
    // REJECTED.
    @Column(name = "state", length = 32, nullable = false)
    private String state = STATE_SUGGESTED;

    @Column(name = "origin", length = 32, nullable = false)
    private String origin = ORIGIN_AUTO;

    @Column(name = "method", length = 32, nullable = false)
    private String method = METHOD_NAME;

    @Column(name = "reason", length = 1000)
    private String reason;

    // relationId and asOf are nullable and are not read by either helper method in this class.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "relation_id", columnDefinition = "CHAR(36)")
    private UUID relationId;

    @Column(name = "as_of")
    private Date asOf;

    @Column(name = "confidence")
    private Double confidence;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decided_by_user_id", columnDefinition = "CHAR(36)")
    private UUID decidedByUserId;

    @Column(name = "decided_at")
    private Date decidedAt;

    // Both timestamps are set at construction; nothing in this class refreshes updatedAt, so
    // callers must set it when they change a row.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();

    /**
     * "Lo que se dijo": {@link #SENTIMENT_POSITIVE}/{@code NEGATIVE}/{@code NEUTRAL} o nulo (sin análisis aun).
     */
    @Column(name = "sentiment", length = 16)
    private String sentiment;

    @Column(name = "sentiment_strength")
    private Double sentimentStrength;

    /** Motivo breve de la evaluacion. */
    @Column(name = "sentiment_summary", length = 500)
    private String sentimentSummary;

    /** Cita literal que sostiene la evaluacion de sentimiento. */
    @Column(name = "sentiment_quote", length = 2000)
    private String sentimentQuote;

    @Column(name = "sentiment_method", length = 32)
    private String sentimentMethod;

    @Column(name = "sentiment_rejection_reason", length = 64)
    private String sentimentRejectionReason;

    // A non-null prompt version is what makes sentimentRead report an AI evaluation.
    @Column(name = "sentiment_prompt_version", length = 64)
    private String sentimentPromptVersion;

    /** Corrida de IA que produjo la evaluacion vigente. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "sentiment_analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID sentimentAnalysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "sentiment_decided_by_user_id", columnDefinition = "CHAR(36)")
    private UUID sentimentDecidedByUserId;

    // A non-null decision date is what makes sentimentRead report a human evaluation, even when
    // sentiment itself is null.
    @Column(name = "sentiment_decided_at")
    private Date sentimentDecidedAt;

    @Column(name = "sentiment_updated_at")
    private Date sentimentUpdatedAt;

    /**
     * Sentimiento vigente para lectura: solo cuenta una evaluacion no neutral con cita propia y
     * posicion en el tiempo (startMs). Cualquier otra cosa se lee como NEUTRAL.
     */
    public String visibleSentiment() {
        // Checks run in order, and the first failure yields NEUTRAL. For example, sentiment
        // NEGATIVE with quote "  " stops at the blank-quote check. Any other non-null value,
        // including one outside the constants, is returned as is once the quote and startMs are
        // present.
        if (sentiment == null || SENTIMENT_NEUTRAL.equals(sentiment)) return SENTIMENT_NEUTRAL;
        // isBlank treats a whitespace-only quote the same as a missing one.
        if (sentimentQuote == null || sentimentQuote.isBlank()) return SENTIMENT_NEUTRAL;
        // A sentiment with a quote but no start time is still hidden; for example, POSITIVE with
        // startMs null reads as NEUTRAL.
        if (startMs == null) return SENTIMENT_NEUTRAL;
        return sentiment;
    }

    /** Si la mención ya tiene sentimiento evaluado: por la IA (versión de prompt presente)
     * o por decisión humana (fecha de decisión presente). */
    public boolean sentimentRead() { return sentimentPromptVersion != null || sentimentDecidedAt != null; }
}
