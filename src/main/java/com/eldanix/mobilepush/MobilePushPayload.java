/*
 * Turns a builder-made push payload into the data map sent with a mobile notification. Callers
 * fill fields through the Lombok builder and then call toDataMap. That method runs validate first,
 * then copies the fields into an insertion-ordered map, where put leaves out any null or blank
 * string.
 */
package com.eldanix.mobilepush;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MobilePushPayload {

  /**
   * When event equals this value, validate also demands a non-blank storyItemId, whatever the
   * type.
   */
  public static final String EVENT_LIVE_STARTED = "story.live.started";

  /**
   * Builder.Default keeps 1 when the builder leaves version unset; without it the builder would
   * produce 0.
   */
  @Builder.Default
  private final int version = 1;

  private final MobilePushType type;
  private final String idempotencyKey;
  private final String roomId;
  private final String messageId;
  private final String contactId;
  private final String title;
  private final String avatar;
  private final String workspaceId;
  private final String workspaceAlias;
  private final String event;
  private final String route;
  private final String pageId;
  private final String videoId;
  private final String calendarEventId;
  private final String startAt;
  private final String joinUrl;
  private final String previousStartAt;
  private final String previousEndAt;
  private final String taskId;
  private final String dueAt;
  private final String mailAccountId;
  private final String mailMessageId;
  private final String targetUserId;
  private final String targetEmail;
  private final String targetApiBaseUrl;
  private final String targetAppBaseUrl;
  private final String occurredAt;
  private final String ringingId;
  private final String channelHandle;
  private final boolean quiet;
  private final String kind;
  private final String callerSystem;
  private final String cardId;
  private final String date;
  private final String category;
  private final String factId;
  private final String storyId;
  private final String storyItemId;
  private final String expiresAt;
  private final String sendId;
  private final String sendLinkId;
  private final String documentId;
  private final String appointmentId;

  /**
   * validate throws IllegalArgumentException before any map is built, so a caller never gets a
   * partial map.
   */
  public Map<String, Object> toDataMap() {
    validate();
    Map<String, Object> data = new LinkedHashMap<>();
    // version goes in as an Integer; type goes in as its contract string, e.g. WORKSPACE_EVENT
    // becomes "workspace_event".
    data.put("version", version);
    data.put("type", type.contractValue());
    data.put("idempotencyKey", idempotencyKey);
    // The key is written under two names, so both always carry the same value.
    data.put("eventId", idempotencyKey);
    put(data, "roomId", roomId);
    put(data, "messageId", messageId);
    put(data, "contactId", contactId);
    put(data, "title", title);
    put(data, "avatar", avatar);
    put(data, "workspaceId", workspaceId);
    put(data, "workspaceAlias", workspaceAlias);
    put(data, "event", event);
    put(data, "route", route);
    put(data, "pageId", pageId);
    put(data, "videoId", videoId);
    put(data, "calendarEventId", calendarEventId);
    put(data, "startAt", startAt);
    put(data, "joinUrl", joinUrl);
    put(data, "previousStartAt", previousStartAt);
    put(data, "previousEndAt", previousEndAt);
    put(data, "taskId", taskId);
    put(data, "dueAt", dueAt);
    put(data, "mailAccountId", mailAccountId);
    put(data, "mailMessageId", mailMessageId);
    put(data, "storyId", storyId);
    put(data, "storyItemId", storyItemId);
    put(data, "targetUserId", targetUserId);
    put(data, "targetEmail", targetEmail);
    put(data, "targetApiBaseUrl", targetApiBaseUrl);
    put(data, "targetAppBaseUrl", targetAppBaseUrl);
    // A null occurredAt becomes the current instant in ISO-8601 form at call time, so two calls on
    // one payload can differ; a blank occurredAt is dropped by put.
    put(data, "occurredAt", occurredAt != null ? occurredAt : Instant.now().toString());
    put(data, "ringingId", ringingId);
    put(data, "kind", kind);
    put(data, "callerSystem", callerSystem);
    put(data, "cardId", cardId);
    put(data, "date", date);
    put(data, "category", category);
    put(data, "factId", factId);
    put(data, "expiresAt", expiresAt);
    put(data, "sendId", sendId);
    put(data, "sendLinkId", sendLinkId);
    put(data, "documentId", documentId);
    put(data, "appointmentId", appointmentId);
    put(data, "channelHandle", channelHandle);
    // quiet appears only when true, as the string "1"; false leaves the key out.
    if (quiet) data.put("quiet", "1");
    return data;
  }

  /**
   * Checks run in order and the first failure throws; type comes first because later checks call
   * its methods. Blank counts as missing, e.g. CONTACT_ACCEPTED with contactId "  " fails with
   * "contact_accepted push requires contactId".
   */
  private void validate() {
    if (type == null) throw new IllegalArgumentException("Mobile push type is required");
    if (idempotencyKey == null || idempotencyKey.isBlank()) {
      throw new IllegalArgumentException("Mobile push idempotencyKey is required");
    }
    if (type.requiresRoomId() && (roomId == null || roomId.isBlank())) {
      throw new IllegalArgumentException(type.contractValue() + " push requires roomId");
    }
    if (type.requiresContactId() && (contactId == null || contactId.isBlank())) {
      throw new IllegalArgumentException(type.contractValue() + " push requires contactId");
    }
    if (type == MobilePushType.WORKSPACE_EVENT && (event == null || event.isBlank())) {
      throw new IllegalArgumentException(type.contractValue() + " push requires event");
    }
    if (EVENT_LIVE_STARTED.equals(event) && (storyItemId == null || storyItemId.isBlank())) {
      throw new IllegalArgumentException("story.live.started push requires storyItemId");
    }
  }

  private static void put(Map<String, Object> data, String key, String value) {
    if (value != null && !value.isBlank()) data.put(key, value);
  }
}
