package com.eldanix.analytics;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.guesttemplates.EmbedHostLimiter;
import com.eldanix.guesttemplates.GuestTemplateAnalytics;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.util.ClientIpResolver;
import com.eldanix.util.InternalTraffic;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public beacon for guest funnel events: validates a batch against a fixed vocabulary,
 * rate-limits it and hands what fits to product analytics.
 */
@RestController
@RequestMapping("/v1/public/live")
public class LiveFunnelController {

  /**
   * The accepted event types. A type absent from here is dropped.
   */
  static final Set<String> TYPES = Set.of(
      "live_open",
      "live_threshold",
      "live_banner_shown",
      "live_modal_shown",
      "live_signup_click",
      "signup_form_shown",
      "signup_form_submitted",
      "signup_form_failed",
      "result_shown",
      "first_click",
      "edit_started",
      "value_offer_shown",
      "contact_given",
      "contact_confirmed",
      "account_created",
      "returned_7d",
      "door_open",
      "door_step",
      "door_done",
      "cta_click",
      "invite_sent",
      "joined_from_invite",
      "file_downloaded",
      "file_printed",
      "embed_busy",
      "persona_shown",
      "persona_open",
      "persona_question",
      "persona_limit",
      "persona_cta_login",
      "loop_shown",
      "email_file_requested",
      "email_file_sent",
      "magic_link_sent",
      "magic_link_login",
      "reminder_requested",
      "reminder_sent",
      "reminder_clicked",
      "share_sent",
      "share_channel_clicked",
      "recipient_action",
      "link_copied",
      "send_prompt_shown",
      "send_prompt_clicked",
      "share_opened",
      "share_saved",
      "next_step_clicked",
      "generate_lead",
      "ui_card",
      "next_step_shown",
      "situation_page_view",
      "situation_document_filled",
      "dms_page_view",
      "dms_file_checked",
      "dms_send_clicked",
      "agent_answer",
      "org_request_sent",
      "page_view",
      "upload_start",
      "delete_2h",
      "convert_start",
      "convert_success",
      "convert_fail",
      "ready_modal_view",
      "ready_download_click",
      "edit_before_download",
      "download_click",
      "download_gate_shown",
      "price_shown",
      "checkout_started",
      "paid",
      "checkout_returned",
      "company_pack_page_view",
      "company_pack_started",
      "company_pack_sample_loaded",
      "company_pack_rows_pasted",
      "company_pack_validated",
      "company_pack_validation_failed",
      "company_pack_preview_ready",
      "company_pack_checkout_started",
      "company_pack_access_opened",
      "company_pack_rebuild_started",
      "company_pack_single_worker_opened");

  /** Markers follow the SignupAttribution grammar. */
  private static final java.util.regex.Pattern MARKER = SignupAttribution.MARKER;

  /** A surface slug; also the default check for other fields. */
  private static final java.util.regex.Pattern SURFACE = Pattern.compile("[a-z][a-z_]{0,31}");

  /** A short snake-case code (situation, question, answer). */
  private static final java.util.regex.Pattern ANTENNA_CODE =
      Pattern.compile("[a-z0-9][a-z0-9_]{0,31}");

  /** A guest sid: a UUID, nothing else reaches the database. */
  private static final java.util.regex.Pattern SID = Pattern.compile(
      "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  /**
   * A lowercase two- or three-letter code with an optional two-letter region, such as "en" or
   * "pt-BR".
   */
  private static final java.util.regex.Pattern LANG = Pattern.compile("[a-z]{2,3}(-[A-Za-z]{2})?");

  /**
   * The accepted `data` keys. Anything else is dropped.
   */
  private static final Set<String> FIELDS = Set.of(
      "from",
      "utm_content",
      "template",
      "slug",
      "surface",
      "reason",
      "consent",
      "lang",
      "force",
      "host",
      "channel",
      "method",
      "mode",
      "document_type",
      "invited_by",
      "due",
      "target",
      "card",
      "state",
      "action",
      "trigger",
      "format",
      "situation",
      "question",
      "answer",
      "pair",
      "bytes",
      "duration_ms",
      "load_ms",
      "ms_to_first_paint",
      "source",
      "share_id",
      "device",
      "kind",
      "place",
      "path",
      "first_touch",
      // "0" or "1"; set to "1" for bot and internal traffic
      "automated");

  /** A card key ({@code site:main}, {@code class-picker}, ...). */
  private static final java.util.regex.Pattern CARD = Pattern.compile("[a-z][A-Za-z0-9:_-]{0,63}");
  private static final Set<String> STATES = Set.of("shown", "clicked", "dismissed", "created");
  private static final Set<String> FORCES = Set.of("want", "must", "chance");
  private static final Set<String> CHANNELS = Set.of(
      "whatsapp", "telegram", "email", "copy", "native", "wa", "fb", "vb", "tg", "sms");
  private static final Set<String> MODES = Set.of("view", "edit");
  private static final Set<String> DEVICES = Set.of("mobile", "desktop");
  private static final Set<String> RECIPIENT_ACTIONS = Set.of("open", "sign", "reply", "make_own");

  /**
   * What the first click was: the `action` vocabulary for {@code first_click} events.
   */
  private static final Set<String> FIRST_CLICK_ACTIONS = Set.of(
      "document",
      "fill",
      "edit",
      "more",
      "download",
      "download_pdf",
      "print",
      "sign",
      "send_for_signature",
      "send",
      "save",
      "open_as_page",
      "email",
      "class_share",
      "group_sign",
      "other_button",
      "nothing_30s");

  /** An invite code: alphanumeric-dash tokens. */
  private static final java.util.regex.Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{4,64}");

  /** A share token: 16 lowercase hex chars. */
  private static final java.util.regex.Pattern SHARE_ID =
      Pattern.compile("[0-9a-f]{16}");

  /** A place slug. */
  private static final java.util.regex.Pattern PLACE =
      Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

  /**
   * Checks the digit shape only; validDate also parses the date.
   */
  private static final java.util.regex.Pattern DUE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
  // A target is either a slug-like name or a path.
  private static final java.util.regex.Pattern TARGET = Pattern.compile(
      "[A-Za-z0-9][A-Za-z0-9._-]{0,79}|/[A-Za-z0-9._~/-]{0,159}");

  /** A path, without a query. */
  private static final java.util.regex.Pattern PATH =
      Pattern.compile("/[A-Za-z0-9._~/-]{0,159}");

  /** A batch's cap. */
  private static final int MAX_EVENTS_PER_REQUEST = 10;

  /**
   * Hourly ceilings: per address and sid (or per address without a sid), per shared
   * address, and global. Past them, the request still gets 200 without storing.
   */
  static final int EVENTS_PER_ADDRESS_PER_HOUR = 60;
  /**
   * The cap per address across all its sids: ten visitors' worth at 60 each.
   */
  static final int EVENTS_PER_SHARED_ADDRESS_PER_HOUR = 600;
  static final int EVENTS_PER_HOUR = 5000;

  /** Only address-shaped strings are used as keys; anything else counts as unknown. */
  private static final java.util.regex.Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

  private static final long HOUR_MS = Duration.ofHours(1).toMillis();

  /**
   * Keys are "address", "address sid" and "shared address". getAndAdd changes the counter without
   * writing the entry, so each counter expires one hour after it is created: a fixed window, not a
   * sliding one. Eviction at 50,000 entries resets that key's count.
   */
  private final Cache<String, AtomicInteger> byAddress = Caffeine.newBuilder()
      .maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();

  /** Overridable for tests. */
  int eventsPerHour = EVENTS_PER_HOUR;

  /**
   * Starts at 0, so the first call opens a window. Both fields are guarded by synchronized(this).
   */
  private long windowStartMs;
  private int inWindow;

  private final ObjectProvider<ProductAnalyticsService> analytics;

  public LiveFunnelController(ObjectProvider<ProductAnalyticsService> analytics) {
    this.analytics = analytics;
  }

  public record Batch(String sid, List<Event> events) {}

  public record Event(String type, Map<String, Object> data) {}

  @PostMapping("/events")
  public ResponseEntity<Map<String, Object>> ingest(
      @RequestBody(required = false) Batch batch, HttpServletRequest request) {
    // Sanitizing comes first, so only events that survive it count against the rate limits.
    List<TelemetryEventDTO> clean = sanitize(batch);
    // machine and internal traffic is marked as automated
    if (GuestTemplateAnalytics.botAgent(request.getHeader("User-Agent")) || InternalTraffic.isInternal(request)) {
      // Overrides any "automated" value the client sent. cleanData returns a mutable
      // LinkedHashMap, so put works here.
      for (TelemetryEventDTO e : clean) e.getData().put("automated", "1");
    }
    // attach the ad click id from the cookie to the steps used as offline conversions
    String gclid = FirstTouch.resolve(null, null, request).gclid();
    // The gclid comes only from the cookie, and only the offline-conversion step types get it.
    if (gclid != null) {
      for (TelemetryEventDTO e : clean) {
        if (AdsOfflineConversions.CLIENT_STEPS.contains(e.getType()))
          e.getData().put("gclid", gclid);
      }
    }
    String ip = ClientIpResolver.resolve(request);
    // clean is empty whenever batch is null, so batch.sid() is read only for a non-null batch.
    int allowed = clean.isEmpty() ? 0 : allow(ip, batch.sid(), clean.size());
    // A prefix view of clean; it is copied into a new list before it is handed to the service.
    List<TelemetryEventDTO> storable = clean.subList(0, allowed);
    ProductAnalyticsService service = analytics.getIfAvailable();
    if (service != null && !storable.isEmpty()) {
      try {
        // the guest sid only; no user yet. Emitter failures never break ingestion.
        service.recordTelemetryEvents(null, null, batch.sid(), new ArrayList<>(storable));
      } catch (RuntimeException ignored) {
        // the instrument never breaks a page
      }
    }
    // the count is what was accepted for storage, not what was received
    return ResponseEntity.ok(Map.of("ok", true, "received", storable.size()));
  }

  /** Drops everything out-of-vocabulary; normalizes the rest; caps the batch. */
  List<TelemetryEventDTO> sanitize(Batch batch) {
    // A missing or non-UUID sid drops the whole batch, and the response reports 0 received.
    if (batch == null || batch.sid() == null || !SID.matcher(batch.sid()).matches())
      return List.of();
    if (batch.events() == null) return List.of();
    long now = System.currentTimeMillis();
    List<TelemetryEventDTO> clean = new ArrayList<>();
    for (Event ev : batch.events()) {
      // Only kept events use up the 10 slots; events with unknown types are skipped without
      // counting.
      if (clean.size() >= MAX_EVENTS_PER_REQUEST) break;
      if (ev == null || ev.type() == null || !TYPES.contains(ev.type())) continue;
      TelemetryEventDTO dto = new TelemetryEventDTO();
      dto.setType(ev.type());
      // Both timestamps come from the server clock. Client time is never used.
      dto.setTsMs(now);
      dto.setReceivedAtMs(now);
      dto.setServer(false);
      dto.setSessionId(batch.sid());
      dto.setData(cleanData(ev.type(), ev.data()));
      clean.add(dto);
    }
    return clean;
  }

  private static Map<String, Object> cleanData(String type, Map<String, Object> raw) {
    Map<String, Object> data = new LinkedHashMap<>();
    if (raw == null) return data;
    // Iterates FIELDS rather than the raw map, so unknown keys are never copied. Non-string
    // values, numbers included, are dropped, so numeric fields must arrive as strings.
    for (String key : FIELDS) {
      Object o = raw.get(key);
      if (!(o instanceof String v)) continue;
      String clean = switch (key) {
        case "from" -> SignupAttribution.fromTag(v).orElse(null);
        // utm_content is lowercased. template, slug and pair keep their case.
        case "utm_content" ->
          MARKER.matcher(v.trim()).matches() ? v.trim().toLowerCase(Locale.ROOT) : null;
        case "template", "slug", "pair" -> MARKER.matcher(v.trim()).matches() ? v.trim() : null;
        // Unlike the marker fields, lang is not trimmed.
        case "lang" -> LANG.matcher(v).matches() ? v : null;
        case "force" -> FORCES.contains(v) ? v : null;
        case "automated" -> ("0".equals(v) || "1".equals(v)) ? v : null;
        case "card" -> CARD.matcher(v).matches() ? v : null;
        case "state" -> STATES.contains(v) ? v : null;
        case "host" -> EmbedHostLimiter.cleanHost(v);
        case "channel" -> CHANNELS.contains(v) ? v : null;
        case "mode" -> MODES.contains(v) ? v : null;
        case "share_id" -> SHARE_ID.matcher(v).matches() ? v : null;
        case "device" -> DEVICES.contains(v) ? v : null;
        // kind is kept only on recipient_action events.
        case "kind" -> "recipient_action".equals(type) && RECIPIENT_ACTIONS.contains(v)
            ? v : null;
        // The vocabulary depends on the type: a fixed set for first_click, a surface slug
        // otherwise.
        case "action" -> "first_click".equals(type)
            ? (FIRST_CLICK_ACTIONS.contains(v) ? v : null)
            : (SURFACE.matcher(v).matches() ? v : null);
        case "invited_by" -> CODE.matcher(v).matches() ? v : null;
        case "due" -> validDate(v) ? v : null;
        case "bytes", "duration_ms", "load_ms", "ms_to_first_paint" ->
          v.matches("[0-9]{1,13}") ? v : null;
        // Both patterns allow '.' and '/', so ".." is rejected separately.
        case "target" -> TARGET.matcher(v).matches() && !v.contains("..") ? v : null;
        case "place" -> PLACE.matcher(v).matches() ? v : null;
        case "path" -> PATH.matcher(v).matches() && !v.contains("..") ? v : null;
        case "first_touch" -> FirstTouch.ads(v).orElse(null);
        // short snake slugs only — a free-text answer never crosses this door
        case "situation", "question", "answer" ->
          ANTENNA_CODE.matcher(v).matches() ? v : null;
        // Covers surface, reason, consent, method, document_type, trigger, format and source.
        default -> SURFACE.matcher(v).matches() ? v : null;
      };
      // A rejected value leaves the key out entirely instead of storing a null.
      if (clean != null) data.put(key, clean);
    }
    return data;
  }

  private static boolean validDate(String v) {
    // A real calendar date, not just the digit shape
    if (!DUE.matcher(v).matches()) return false;
    try {
      // Rejects strings that have the right shape but no real date, such as month 13 or day 31 in
      // a 30-day month.
      LocalDate.parse(v);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  /**
   * Consumes {@code wanted} events without a sid and returns how many to store.
   */
  int allow(String ip, int wanted) {
    return allow(ip, null, wanted);
  }

  /**
   * Consumes {@code wanted} events and returns how many to store: limited by the
   * address+sid allowance and the shared-address allowance when a valid sid is given,
   * else by the per-address allowance, and always by the global hourly one. A batch
   * keeps the prefix that fits.
   */
  int allow(String ip, String sid, int wanted) {
    // Every non-address string shares the single "unknown" bucket.
    String address = ip != null && IP_LIKE.matcher(ip).matches() ? ip : "unknown";
    int byIp;
    if (sid != null && SID.matcher(sid).matches()) {
      // The full wanted count is charged even when only part is granted. With 55 already counted
      // and 10 wanted, 5 are granted, the counter becomes 65, and the next batch from this address
      // and sid gets 0.
      int beforeSid = byAddress.get(address + " " + sid.toLowerCase(Locale.ROOT),
          k -> new AtomicInteger()).getAndAdd(wanted);
      int bySid = Math.max(0, Math.min(wanted, EVENTS_PER_ADDRESS_PER_HOUR - beforeSid));
      // Returning here keeps a refused batch from charging the shared counter.
      if (bySid == 0) return 0;
      // The shared counter is charged only with what passed the sid limit.
      int beforeShared = byAddress.get("shared " + address,
          k -> new AtomicInteger()).getAndAdd(bySid);
      byIp = Math.max(0, Math.min(bySid, EVENTS_PER_SHARED_ADDRESS_PER_HOUR - beforeShared));
    } else {
      int before = byAddress.get(address, k -> new AtomicInteger()).getAndAdd(wanted);
      byIp = Math.max(0, Math.min(wanted, EVENTS_PER_ADDRESS_PER_HOUR - before));
    }
    // Per-address counters have already been charged even if the global limit then grants nothing.
    if (byIp == 0) return 0;
    int granted;
    // One lock and one counter per controller instance, so the global limit applies per process.
    synchronized (this) {
      long now = System.currentTimeMillis();
      if (now - windowStartMs >= HOUR_MS) {
        windowStartMs = now;
        inWindow = 0;
      }
      // For example, with inWindow at 4995 and byIp at 10, 5 are granted and the window is full
      // until the hour elapses.
      granted = Math.max(0, Math.min(byIp, eventsPerHour - inWindow));
      inWindow += granted;
    }
    return granted;
  }
}
