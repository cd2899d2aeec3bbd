/*
 * Caches transcription responses per audio chunk, keyed by the chunk file's SHA-256 together with
 * trimmed provider, model, language and response format. readyChunk hands back a stored payload
 * only when the row is READY, its timing agrees with the requested window and the payload is
 * non-blank. ready stores a payload and clears errors, while failed marks the row RETRY_SCHEDULED
 * and counts attempts. Both writers go through loadOrCreate, so repeated calls for the same key
 * reuse one row. Every call reads the whole chunk file to hash it, so the file must still exist
 * and be readable.
 */
package com.eldanix.service;

import com.eldanix.model.TranscriptionChunkCheckpoint;
import com.eldanix.repository.TranscriptionChunkCheckpointRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TranscriptionChunkCheckpointService {
	private final TranscriptionChunkCheckpointRepository repository;

	/**
	 * Start and end fall back to the caller's values when the stored row has none.
	 */
	public record ReadyChunk(String payload, long startMs, long endMs, long overlapMs) {}

	@Transactional
	public Optional<ReadyChunk> readyChunk(
			Path chunk,
			String provider,
			String model,
			String language,
			String responseFormat,
			int chunkIndex,
			long startMs,
			long endMs,
			long overlapMs) {
		// The lookup key is rebuilt from the file contents each time, so a renamed copy of the
		// same audio still hits the cache.
		return repository.findByChunkSha256AndProviderAndModelAndLanguageAndResponseFormat(
						sha256(chunk),
						normalized(provider),
						normalized(model),
						normalized(language),
						normalized(responseFormat))
				.filter(row -> "READY".equals(row.getStatus()))
				.filter(row -> timingCompatible(row, chunkIndex, startMs, endMs, overlapMs))
				.map(row -> {
					// Older rows may lack timing, so they are backfilled and saved here, which
					// makes this read also a write inside the transaction.
					applyTimingIfMissing(row, chunkIndex, startMs, endMs, overlapMs);
					repository.save(row);
					return new ReadyChunk(
							row.getResponsePayload(),
							row.getStartMs() == null ? startMs : row.getStartMs(),
							row.getEndMs() == null ? endMs : row.getEndMs(),
							row.getOverlapMs());
				})
				.filter(ready -> ready.payload() != null && !ready.payload().isBlank());
	}

	@Transactional
	public void ready(
			Path chunk,
			String provider,
			String model,
			String language,
			String responseFormat,
			String responsePayload,
			int chunkIndex,
			long startMs,
			long endMs,
			long overlapMs) {
		TranscriptionChunkCheckpoint row = loadOrCreate(chunk, provider, model, language, responseFormat);
		applyTiming(row, chunkIndex, startMs, endMs, overlapMs);
		row.setStatus("READY");
		row.setResponsePayload(responsePayload);
		row.setErrorCode(null);
		row.setErrorMessage(null);
		row.setUpdatedAt(Instant.now());
		repository.save(row);
	}

	@Transactional
	public void failed(
			Path chunk,
			String provider,
			String model,
			String language,
			String responseFormat,
			RuntimeException error,
			int chunkIndex,
			long startMs,
			long endMs,
			long overlapMs) {
		TranscriptionChunkCheckpoint row = loadOrCreate(chunk, provider, model, language, responseFormat);
		applyTiming(row, chunkIndex, startMs, endMs, overlapMs);
		row.setStatus("RETRY_SCHEDULED");
		row.setAttempts(row.getAttempts() + 1);
		row.setErrorCode(error.getClass().getSimpleName());
		// The exception class name becomes the error code, and a 1500-character message is cut to
		// its first 1000 characters.
		row.setErrorMessage(abbreviate(error.getMessage(), 1000));
		row.setUpdatedAt(Instant.now());
		repository.save(row);
	}

	private TranscriptionChunkCheckpoint loadOrCreate(
			Path chunk, String provider, String model, String language, String responseFormat) {
		String sha = sha256(chunk);
		String normalizedProvider = normalized(provider);
		String normalizedModel = normalized(model);
		String normalizedLanguage = normalized(language);
		String normalizedResponseFormat = normalized(responseFormat);
		return repository
				.findByChunkSha256AndProviderAndModelAndLanguageAndResponseFormat(
						sha, normalizedProvider, normalizedModel, normalizedLanguage, normalizedResponseFormat)
				.orElseGet(() -> TranscriptionChunkCheckpoint.create(
						sha, normalizedProvider, normalizedModel, normalizedLanguage,
						normalizedResponseFormat, fileSize(chunk)));
	}

	private static void applyTiming(
			TranscriptionChunkCheckpoint row, int chunkIndex, long startMs, long endMs, long overlapMs) {
		row.setChunkIndex(chunkIndex);
		row.setStartMs(Math.max(0, startMs));
		// End is raised to at least start, so start 5000 with end 4000 stores 5000 for both.
		row.setEndMs(Math.max(startMs, endMs));
		row.setOverlapMs(Math.max(0, overlapMs));
		row.setUpdatedAt(Instant.now());
	}

	private static void applyTimingIfMissing(
			TranscriptionChunkCheckpoint row, int chunkIndex, long startMs, long endMs, long overlapMs) {
		if (row.getChunkIndex() == null) row.setChunkIndex(chunkIndex);
		if (row.getStartMs() == null) row.setStartMs(Math.max(0, startMs));
		if (row.getEndMs() == null) row.setEndMs(Math.max(startMs, endMs));
		if (row.getOverlapMs() == 0) row.setOverlapMs(Math.max(0, overlapMs)); // primitive long → 0
		row.setUpdatedAt(Instant.now());
	}

	private static boolean timingCompatible(
			TranscriptionChunkCheckpoint row, int chunkIndex, long startMs, long endMs, long overlapMs) {
		// Applies the same clamping as applyTiming, so a request with start -100 matches a row
		// stored with start 0; null stored fields match any value.
		return (row.getChunkIndex() == null || row.getChunkIndex() == chunkIndex)
				&& (row.getStartMs() == null || row.getStartMs() == Math.max(0, startMs))
				&& (row.getEndMs() == null || row.getEndMs() == Math.max(startMs, endMs))
				&& row.getOverlapMs() == Math.max(0, overlapMs);
	}

	static String sha256(Path path) {
		try (var input = Files.newInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Streams the file through a 64 KiB buffer instead of loading it whole, and the loop
			// stops when read returns -1.
			byte[] buffer = new byte[1 << 16];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				if (read > 0) digest.update(buffer, 0, read);
			}
			// Produces 64 lowercase hex characters, the form used as the lookup key.
			return HexFormat.of().formatHex(digest.digest());
		} catch (Exception e) {
			// Wrapping in an unchecked exception lets Spring roll back the surrounding
			// transaction.
			throw new IllegalStateException("Unable to fingerprint transcription chunk", e);
		}
	}

	private static long fileSize(Path path) {
		try {
			return Files.size(path);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to inspect transcription chunk", e);
		}
	}

	private static String normalized(String value) {
		// Null and whitespace-only values both become the empty string, so they share one cache
		// key.
		return value == null ? "" : value.trim();
	}

	/**
	 * Null passes through unchanged.
	 */
	private static String abbreviate(String value, int max) {
		return value != null && value.length() > max ? value.substring(0, max) : value;
	}
}
