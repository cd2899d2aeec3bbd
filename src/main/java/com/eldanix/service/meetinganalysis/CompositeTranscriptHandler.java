/*
 * Sends the video named in a queued task to the subtitle service, which is asked to ensure the
 * default track for the meeting pipeline, and logs the attempt it returns. The handler reports a
 * fixed kind to the queue, a batch size of one and a one-hour claim. The video id is read from the
 * task's JSON payload by videoIdOf before the service is called.
 */
package com.eldanix.service.meetinganalysis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.queue.QueuedTask;
import com.eldanix.queue.QueuedTaskHandler;
import com.eldanix.service.ArtifactAttemptResult;
import com.eldanix.service.VideoSubtitleService;

import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Задача очереди: распознавание сводной записи встречи через сервис субтитров.
 */
@Component
@Profile("server")
public class CompositeTranscriptHandler implements QueuedTaskHandler {

    private static final Logger log = LoggerFactory.getLogger(CompositeTranscriptHandler.class);
    public static final String KIND = "meeting-composite-transcript";

    /** Необязательная зависимость: без неё задачи на этом узле завершаются ошибкой. */
    private final VideoSubtitleService subtitles;

    /**
     * With required = false the application context starts even without a VideoSubtitleService
     * bean; the field is then null and every task fails inside handle rather than at startup.
     */
    public CompositeTranscriptHandler(@Autowired(required = false) VideoSubtitleService subtitles) {
        this.subtitles = subtitles;
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public int batchSize() {
        return 1;
    }

    @Override
    public Duration claimFor() {
        return Duration.ofHours(1);
    }

    @Override
    public void handle(QueuedTask task) {
        // This check runs before parsing, so on a node without the service even a task with a
        // valid payload ends with IllegalStateException.
        if (subtitles == null) {
            throw new IllegalStateException("Распознавание на этом узле не настроено");
        }
        UUID videoId = videoIdOf(task);
        // The attempt may be null, and the log then prints a placeholder instead of calling
        // toString on it.
        ArtifactAttemptResult attempt = subtitles.ensureDefaultTrackForMeetingPipeline(videoId);
        log.info("Сводная запись отправлена на распознавание. videoId={} исход={}",
                videoId, attempt == null ? "неизвестен" : attempt.toString());
    }

    /**
     * Reads the textual "videoId" field of the payload, so {"videoId":"<uuid>"} yields that UUID.
     * A null task, a blank payload, a missing field or a numeric field all end as
     * IllegalArgumentException.
     */
    static UUID videoIdOf(QueuedTask task) {
        String payload = task == null ? null : task.getPayloadJson();
        if (payload == null || payload.isBlank()) {
            throw new IllegalArgumentException("В задаче нет видео");
        }
        try {
            JsonNode node = new ObjectMapper().readTree(payload).get("videoId");
            if (node == null || !node.isTextual()) {
                throw new IllegalArgumentException("В задаче нет видео");
            }
            return UUID.fromString(node.asText());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Негодная задача на распознавание сводной записи");
        }
    }
}
