package com.eldanix.service.vod;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Общее хранилище (S3) в этой сборке выключено: на любой запрос отвечает,
 * что хранилище отключено.
 */
@Component
public class DisabledVodSharedStorage implements VodSharedStorage {

    @Override
    public ReadyResult probeReady(UUID attachmentId) {
        // Answers DISABLED rather than NOT_READY or ERROR, so callers can tell a build without
        // shared storage from a real answer or a failed query.
        return new ReadyResult(ReadyOutcome.DISABLED);
    }

    @Override
    public OpenResult open(UUID attachmentId, String relativePath) {
        return OpenResult.disabled();
    }

    @Override
    public ProbeResult probe(UUID attachmentId, String relativePath) {
        return ProbeResult.disabled();
    }
}
