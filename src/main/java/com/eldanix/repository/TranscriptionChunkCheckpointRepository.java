/*
 * Looks up a stored checkpoint by the chunk's SHA-256 hash together with provider, model, language
 * and response format; all five must match, so a change in any one finds nothing.
 */
package com.eldanix.repository;

import com.eldanix.model.TranscriptionChunkCheckpoint;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TranscriptionChunkCheckpointRepository extends JpaRepository<TranscriptionChunkCheckpoint, String> {
    Optional<TranscriptionChunkCheckpoint> findByChunkSha256AndProviderAndModelAndLanguageAndResponseFormat(
            String chunkSha256,
            String provider,
            String model,
            String language,
            String responseFormat
    );
}
