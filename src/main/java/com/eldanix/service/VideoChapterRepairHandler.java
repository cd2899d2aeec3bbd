/*
 * Queue handler that reads a video id from a task, asks VideoChaptersService to repair that
 * video's stored chapters and logs whether anything was repaired. It is registered only under the
 * server profile and identifies itself to the queue through KIND.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.queue.QueuedTask;
import com.eldanix.queue.QueuedTaskHandler;

import java.time.Duration;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Задача очереди на починку языка уже сохранённых глав видео.
 */
@Slf4j
@Component
@Profile("server")
public class VideoChapterRepairHandler implements QueuedTaskHandler {

    public static final String KIND = "video-chapter-repair";

    private final VideoChaptersService chapters;

    /**
     * Injection is optional, so the bean still starts without the chapters service; handle then
     * fails each task with IllegalStateException.
     */
    public VideoChapterRepairHandler(@Autowired(required = false) VideoChaptersService chapters) {
        this.chapters = chapters;
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public void handle(QueuedTask task) {
        if (chapters == null) {
            throw new IllegalStateException("VideoChaptersService недоступен");
        }
        UUID videoId = videoIdOf(task);
        boolean repaired = chapters.repairStoredChapters(videoId);
        log.info("Chapter language repair finished. videoId={} repaired={}", videoId, repaired);
    }

    /**
     * Expects a JSON object such as {"videoId":"…"}. A missing, non-text or malformed value throws
     * IllegalArgumentException. A malformed UUID is rethrown with its own message, while JSON
     * parse errors are wrapped with a generic message.
     */
    static UUID videoIdOf(QueuedTask task) {
        String payload = task == null ? null : task.getPayloadJson();
        if (payload == null || payload.isBlank()) throw new IllegalArgumentException("В задаче нет видео");
        try {
            JsonNode node = new ObjectMapper().readTree(payload).get("videoId");
            if (node == null || !node.isTextual()) throw new IllegalArgumentException("В задаче нет видео");
            return UUID.fromString(node.asText());
        } catch (IllegalArgumentException known) {
            throw known;
        } catch (Exception unreadable) {
            throw new IllegalArgumentException("Негодная задача на починку глав");
        }
    }

    @Override
    public Duration claimFor() {
        // Two-minute claim window that this handler reports to the queue.
        return Duration.ofMinutes(2);
    }
}
