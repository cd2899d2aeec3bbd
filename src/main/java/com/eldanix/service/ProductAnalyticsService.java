/*
 * Stores telemetry events as analytics rows, reads them back as recent lists or per-user and
 * per-workspace summaries, and deletes old rows in batches for the retention job. Ingest caps the
 * number of events per call, normalises and truncates fields, fills in missing session ids and
 * timestamps, and tags data from bot or internal requests with an automated marker. Dropped and
 * ingested events are counted in Micrometer counters, and a failed write is logged and counted
 * rather than thrown.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.analytics.GuestSid;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.guesttemplates.GuestTemplateAnalytics;
import com.eldanix.model.ProductAnalyticsEvent;
import com.eldanix.repository.ProductAnalyticsEventRepository;
import com.eldanix.util.InternalTraffic;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
@RequiredArgsConstructor
@Slf4j
public class ProductAnalyticsService {
  private final ProductAnalyticsEventRepository repository;
  private final ObjectMapper objectMapper;
  private final MeterRegistry meterRegistry;

  @Value("${product.analytics.enabled:true}")
  private boolean enabled;

  @Value("${product.analytics.max-events-per-request:200}")
  private int maxEventsPerRequest;

  public void recordTelemetryEvents(
      UUID userId,
      String deviceId,
      String headerSessionId,
      List<TelemetryEventDTO> events) {
    // When disabled or given nothing, returns silently without touching any counter.
    if (!enabled || events == null || events.isEmpty()) return;
    int requestedLimit = Math.max(1, maxEventsPerRequest);
    // With 250 events and a limit of 200, only the first 200 are looked at and 50 are counted as
    // max_events_limit drops.
    int accepted = Math.max(0, Math.min(events.size(), requestedLimit));
    if (events.size() > accepted) {
      meterRegistry.counter(
          "layers_product_analytics_events_dropped_total",
          "reason", "max_events_limit").increment(events.size() - accepted);
    }

    long now = System.currentTimeMillis();
    // The guest session id and the robot check are taken once per call and shared by every event
    // in it.
    String guestSid = GuestSid.current();
    boolean robot = robotRequest();
    List<ProductAnalyticsEvent> batch = new ArrayList<>(accepted);
    for (int i = 0; i < accepted; i++) {
      TelemetryEventDTO src = events.get(i);
      // Invalid events still use up slots in the accepted range, so the batch can hold fewer than
      // accepted rows.
      if (src == null || isBlank(src.getType())) {
        meterRegistry.counter(
            "layers_product_analytics_events_dropped_total",
            "reason", "invalid_event").increment();
        continue;
      }
      ProductAnalyticsEvent dst = new ProductAnalyticsEvent();
      dst.setId(UUID.randomUUID());
      dst.setUserId(userId);
      dst.setWorkspaceId(parseWorkspaceId(src.getData()));
      dst.setVideoId(src.getVideoId());
      dst.setAttachmentId(src.getAttachmentId());
      dst.setEventType(trimTo(src.getType(), 120));
      dst.setSource(Boolean.TRUE.equals(src.getServer()) ? "server" : "client");
      // The session id is taken from the event first, then the header, then the guest session. It
      // is trimmed to 128 characters, and whitespace-only ends up null.
      dst.setSessionId(trimTo(
          defaultIfBlank(defaultIfBlank(src.getSessionId(), headerSessionId), guestSid),
          128));
      dst.setCorrelationId(trimTo(src.getCorrelationId(), 128));
      dst.setState(trimTo(src.getState(), 64));
      dst.setStage(trimTo(src.getStage(), 64));
      // A missing event or receive timestamp falls back to the server time at the start of this
      // call.
      dst.setEventTsMs(src.getTsMs() == null ? now : src.getTsMs());
      dst.setReceivedAtMs(src.getReceivedAtMs() == null ? now : src.getReceivedAtMs());
      dst.setServerEvent(Boolean.TRUE.equals(src.getServer()));
      // For robot requests the marker goes into a copy, so the caller's data map is not changed.
      dst.setDataJson(toJsonSafe(robot ? markAutomated(src.getData()) : src.getData()));
      batch.add(dst);
    }
    if (batch.isEmpty()) return;
    // The exception is swallowed so that an analytics failure never reaches the caller. The whole
    // batch is counted as persist_error drops.
    try {
      repository.saveAll(batch);
      meterRegistry.counter(
          "layers_product_analytics_events_ingested_total",
          "source", "telemetry").increment(batch.size());
    } catch (Exception e) {
      log.warn("product analytics write failed (events={}) err={}", batch.size(), e.toString());
      meterRegistry.counter(
          "layers_product_analytics_events_dropped_total",
          "reason", "persist_error").increment(batch.size());
    }
  }

  private static boolean robotRequest() {
    // Outside a servlet request, for example on a thread with no bound request, the call counts as
    // not automated.
    if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
      HttpServletRequest request = attrs.getRequest();
      return GuestTemplateAnalytics.botAgent(request.getHeader("User-Agent"))
          || InternalTraffic.isInternal(request);
    }
    return false;
  }

  private static Map<String, Object> markAutomated(Map<String, Object> data) {
    // LinkedHashMap keeps the caller's key order. Null data becomes a map holding only the marker,
    // so robot events always carry some JSON.
    Map<String, Object> marked = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
    marked.put("automated", "1");
    return marked;
  }

  public List<ProductAnalyticsEvent> recentForUser(UUID userId, int limit) {
    if (userId == null) return List.of();
    // A limit of zero or less means 100, and the result is clamped to 1 to 1000, so 5000 becomes
    // 1000.
    int lim = Math.max(1, Math.min(limit <= 0 ? 100 : limit, 1000));
    return repository.findByUserIdOrderByEventTsMsDesc(userId, PageRequest.of(0, lim));
  }

  /**
   * Runs as one transaction: it fetches one page of ids older than the cutoff, then deletes
   * exactly those ids in one batch statement. The return value is how many were deleted, which the
   * retention job uses to detect the last batch.
   */
  @Transactional
  public int deleteAnonymousOlderThan(long beforeMs, int limit) {
    int batchSize = Math.max(1, Math.min(limit, 10_000));
    List<UUID> ids = repository.findAnonymousIdsBefore(beforeMs, PageRequest.of(0, batchSize));
    if (ids.isEmpty()) return 0;
    repository.deleteAllByIdInBatch(ids);
    return ids.size();
  }

  public ProductSummary summaryForUser(UUID userId, long fromMs, long toMs) {
    // A null user or an inverted range returns an all-zero summary without querying.
    if (userId == null) return new ProductSummary(fromMs, toMs, 0, List.of(), List.of());
    if (toMs < fromMs) return new ProductSummary(fromMs, toMs, 0, List.of(), List.of());
    long total = repository.countByUserIdAndEventTsMsBetween(userId, fromMs, toMs);
    List<Bucket> byType = repository.countByTypeForUser(userId, fromMs, toMs).stream()
        .map(x -> new Bucket(x.getEventType(), x.getTotal()))
        .toList();
    List<Bucket> byState = repository.countByStateForUser(userId, fromMs, toMs).stream()
        .map(x -> new Bucket(x.getState(), x.getTotal()))
        .toList();
    return new ProductSummary(fromMs, toMs, total, byType, byState);
  }

  public ProductSummary summaryForWorkspace(UUID workspaceId, long fromMs, long toMs) {
    if (workspaceId == null) return new ProductSummary(fromMs, toMs, 0, List.of(), List.of());
    if (toMs < fromMs) return new ProductSummary(fromMs, toMs, 0, List.of(), List.of());
    long total = repository.countByWorkspaceIdAndEventTsMsBetween(workspaceId, fromMs, toMs);
    List<Bucket> byType = repository.countByTypeForWorkspace(workspaceId, fromMs, toMs).stream()
        .map(x -> new Bucket(x.getEventType(), x.getTotal()))
        .toList();
    List<Bucket> byState = repository.countByStateForWorkspace(workspaceId, fromMs, toMs).stream()
        .map(x -> new Bucket(x.getState(), x.getTotal()))
        .toList();
    return new ProductSummary(fromMs, toMs, total, byType, byState);
  }

  /**
   * The camelCase key takes precedence over the snake_case one. A value that is not a UUID gives
   * null instead of failing the event.
   */
  private UUID parseWorkspaceId(Map<String, Object> data) {
    if (data == null || data.isEmpty()) return null;
    Object raw = data.get("workspaceId");
    if (raw == null) raw = data.get("workspace_id");
    if (raw == null) return null;
    try {
      return UUID.fromString(String.valueOf(raw).trim());
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * An empty map is stored as null rather than {}. A serialisation error also gives null, so the
   * event is still saved without its data.
   */
  private String toJsonSafe(Map<String, Object> data) {
    if (data == null || data.isEmpty()) return null;
    try {
      return objectMapper.writeValueAsString(data);
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  private static String defaultIfBlank(String value, String fallback) {
    return isBlank(value) ? fallback : value;
  }

  /**
   * Whitespace-only input becomes null. A 130-character type is cut to its first 120 characters
   * after trimming.
   */
  private static String trimTo(String value, int maxLen) {
    if (value == null) return null;
    String v = value.trim();
    if (v.isEmpty()) return null;
    return v.length() <= maxLen ? v : v.substring(0, maxLen);
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public record Bucket(String key, long total) {}

  public record ProductSummary(
      long fromMs,
      long toMs,
      long totalEvents,
      List<Bucket> byType,
      List<Bucket> byState) {
    /**
     * Null lists are replaced with empty ones, so consumers can iterate without null checks.
     */
    public ProductSummary {
      byType = byType == null ? Collections.emptyList() : byType;
      byState = byState == null ? Collections.emptyList() : byState;
    }
  }
}
