/*
 * Maps the JSON body of the attention snapshot: a timestamp, an optional pulse of counts, two
 * lists of cards, and a cursorNext string. Each record ignores unknown JSON properties, so extra
 * server fields do not break parsing.
 */
package com.eldanix.desktop.sync.attention;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * When the server returns no body, fetch builds one with at set to the current time, empty card
 * lists, and null pulse and cursorNext, so readers must expect a null pulse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DesktopServerAttentionSnapshotDTO(
        @JsonProperty("at") Instant at,
        @JsonProperty("pulse") Pulse pulse,
        @JsonProperty("inboxAction") List<Card> inboxAction,
        @JsonProperty("inboxInfo") List<Card> inboxInfo,
        @JsonProperty("cursorNext") String cursorNext
) {

    /**
     * The counts are primitive longs, so Jackson reads a missing count as 0 rather than null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Pulse(
            @JsonProperty("since") Instant since,
            @JsonProperty("changesCount") long changesCount,
            @JsonProperty("needAttentionCount") long needAttentionCount,
            @JsonProperty("lastFactSummary") String lastFactSummary
    ) {}

    /**
     * requiresAction is a boxed Boolean, so it stays null when absent, unlike the pulse counts.
     * The payload map holds whatever nested JSON the server sends.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Card(
            @JsonProperty("id") String id,
            @JsonProperty("reasonType") String reasonType,
            @JsonProperty("verb") String verb,
            @JsonProperty("priority") String priority,
            @JsonProperty("requiresAction") Boolean requiresAction,
            @JsonProperty("status") String status,
            @JsonProperty("snippet") String snippet,
            @JsonProperty("createdAt") Instant createdAt,
            @JsonProperty("updatedAt") Instant updatedAt,
            @JsonProperty("actorUserId") String actorUserId,
            @JsonProperty("target") Target target,
            @JsonProperty("actions") List<Action> actions,
            @JsonProperty("payload") Map<String, Object> payload
    ) {}

    /**
     * Identifies the object a card refers to; the anchor may be null when the server sends none.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Target(
            @JsonProperty("workspaceId") String workspaceId,
            @JsonProperty("objectType") String objectType,
            @JsonProperty("objectId") String objectId,
            @JsonProperty("anchor") Anchor anchor
    ) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Anchor(@JsonProperty("type") String type, @JsonProperty("id") String id) {}

    /**
     * All action fields are strings taken exactly as the server sends them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Action(
            @JsonProperty("id") String id,
            @JsonProperty("label") String label,
            @JsonProperty("kind") String kind,
            @JsonProperty("to") String to,
            @JsonProperty("href") String href
    ) {}
}
