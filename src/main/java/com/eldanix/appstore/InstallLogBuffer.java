package com.eldanix.appstore;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * In-memory install log per app: the last {@value #MAX_LINES} lines, a plain-text tail and an SSE
 * stream. A subscriber first gets the lines so far as {@code log} events, then each new line; when
 * the operation ends a {@code done} event carries the final status and the stream completes.
 */
@Component
public class InstallLogBuffer {

    public enum LogLevel { INFO, WARNING, ERROR }

    static final int MAX_LINES = 2000;

    private final Map<String, Log> logs = new ConcurrentHashMap<>();

    private static final class Log {
        final Deque<String> lines = new ArrayDeque<>();
        final List<SseEmitter> subscribers = new CopyOnWriteArrayList<>();
        String finishedStatus;
    }

    private Log log(String appId) {
        return logs.computeIfAbsent(appId, k -> new Log());
    }

    public void append(String appId, LogLevel level, String message) {
        String line = LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + level + " " + (message == null ? "" : message);
        Log log = log(appId);
        synchronized (log) {
            log.lines.addLast(line);
            while (log.lines.size() > MAX_LINES) {
                log.lines.removeFirst();
            }
            log.finishedStatus = null;
        }
        for (SseEmitter emitter : log.subscribers) {
            send(log, emitter, SseEmitter.event().name("log").data(line));
        }
    }

    /** Drops the lines of an earlier operation; open streams stay subscribed. */
    public void clear(String appId) {
        Log log = log(appId);
        synchronized (log) {
            log.lines.clear();
            log.finishedStatus = null;
        }
    }

    /** Marks the operation finished ({@code installed}, {@code failed}, ...) and closes the streams. */
    public void finish(String appId, String status) {
        Log log = log(appId);
        synchronized (log) {
            log.finishedStatus = status;
        }
        for (SseEmitter emitter : log.subscribers) {
            send(log, emitter, SseEmitter.event().name("done").data(status));
            log.subscribers.remove(emitter);
            emitter.complete();
        }
    }

    /** The last {@code n} lines, oldest first. */
    public List<String> tail(String appId, int n) {
        Log log = logs.get(appId);
        if (log == null) return List.of();
        synchronized (log) {
            List<String> all = new ArrayList<>(log.lines);
            return all.subList(Math.max(0, all.size() - n), all.size());
        }
    }

    public SseEmitter subscribe(String appId) {
        SseEmitter emitter = new SseEmitter(TimeUnit.MINUTES.toMillis(30L));
        Log log = log(appId);
        List<String> backlog;
        String finished;
        synchronized (log) {
            backlog = new ArrayList<>(log.lines);
            finished = log.finishedStatus;
            if (finished == null) {
                log.subscribers.add(emitter);
            }
        }
        Runnable drop = () -> log.subscribers.remove(emitter);
        emitter.onCompletion(drop);
        emitter.onTimeout(drop);
        emitter.onError(e -> drop.run());
        for (String line : backlog) {
            send(log, emitter, SseEmitter.event().name("log").data(line));
        }
        if (finished != null) {
            send(log, emitter, SseEmitter.event().name("done").data(finished));
            emitter.complete();
        }
        return emitter;
    }

    private static void send(Log log, SseEmitter emitter, SseEmitter.SseEventBuilder event) {
        try {
            emitter.send(event);
        } catch (Exception e) {
            // The client went away.
            log.subscribers.remove(emitter);
            emitter.completeWithError(e);
        }
    }
}
