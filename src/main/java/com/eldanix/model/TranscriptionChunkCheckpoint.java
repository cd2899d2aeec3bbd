/*
 * Tracks one audio-chunk transcription request, identified by the chunk's SHA-256 hash together
 * with the provider, model, language and response format. The create factory builds a new PENDING
 * row with a random string id and matching created and updated timestamps. Every later change goes
 * through the Lombok setters, because create leaves the attempt count, timing, payload and error
 * fields at their defaults.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Durable checkpoint for an audio chunk transcription request.
 * The audio bytes are not stored; only retry metadata and response payload are persisted.
 */
@Entity
@Table(name = "transcription_chunk_checkpoints")
@Getter
@Setter
public class TranscriptionChunkCheckpoint {

    @Id
    private String id;

    /**
     * Length 64 fits a hex-encoded SHA-256 digest: 32 bytes at two characters each.
     */
    @Column(name = "chunk_sha256", nullable = false, length = 64)
    private String chunkSha256;

    @Column(nullable = false, length = 64)
    private String provider;

    @Column(nullable = false, length = 128)
    private String model;

    @Column(nullable = false, length = 32)
    private String language;

    @Column(name = "response_format", nullable = false, length = 32)
    private String responseFormat;

    @Column(nullable = false, length = 32)
    private String status;

    @Column(nullable = false)
    private int attempts;

    @Column(name = "prepared_bytes", nullable = false)
    private long preparedBytes;

    /**
     * Chunk index and time bounds are boxed and nullable, and create never sets them, so they stay
     * null until assigned; overlapMs is a primitive and starts at 0.
     */
    @Column(name = "chunk_index")
    private Integer chunkIndex;

    @Column(name = "start_ms")
    private Long startMs;

    @Column(name = "end_ms")
    private Long endMs;

    @Column(name = "overlap_ms", nullable = false)
    private long overlapMs;

    @Column(name = "response_payload", columnDefinition = "TEXT")
    private String responsePayload;

    @Column(name = "error_code", length = 128)
    private String errorCode;

    @Column(name = "error_message", length = 1000)
    private String errorMessage;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    public static TranscriptionChunkCheckpoint create(
            String sha256
            , String provider
            , String model
            , String language
            , String responseFormat
            , long bytes) {
        // Reading the clock once and using that value for both timestamps makes a new row start
        // with createdAt exactly equal to updatedAt.
        Instant now = Instant.now();
        TranscriptionChunkCheckpoint checkpoint = new TranscriptionChunkCheckpoint();
        checkpoint.id = UUID.randomUUID().toString();
        checkpoint.chunkSha256 = sha256;
        checkpoint.provider = provider;
        checkpoint.model = model;
        checkpoint.language = language;
        checkpoint.responseFormat = responseFormat;
        // Status is a free-form string that starts at PENDING; attempts is not set here, so it
        // begins at its int default of 0.
        checkpoint.status = "PENDING";
        checkpoint.preparedBytes = bytes;
        checkpoint.createdAt = now;
        checkpoint.updatedAt = now;
        return checkpoint;
    }
}
