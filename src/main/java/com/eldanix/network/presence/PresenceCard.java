package com.eldanix.network.presence;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The published organization card: what a peer learns about this node. Built on demand, never stored raw.
 *
 * <p>Everything a peer is meant to see is here, and everything here is signed by
 * {@link PresenceCardSigner}, so there is no unsigned field to alter. A node with no primary contact is
 * not publishable — see {@link NodePresenceService#publishable()}.
 */
public record PresenceCard(
        String nodeId,
        String displayName,
        String handle,
        String actorKind,
        String description,
        String website,
        String logoRef,
        /** LISTED / UNLISTED / PRIVATE / SUSPENDED. */
        String visibility,
        String lifecycleStatus,
        String category,
        List<String> tags,
        String region,
        String language,
        /** Active primary contacts in position order; empty means not publishable. */
        List<PrimaryContactCard> primaryContacts,
        List<String> endpoints,
        String keyId,
        /** Ed25519 public key; {@link #nodeId} is derived from it. */
        String publicKey,
        String version,
        Instant updatedAt
) {
    public PresenceCard {
        // Lists are copied and null becomes empty, so a card never changes after construction and
        // toMap never emits a null list. List.copyOf throws on a null element.
        tags = tags == null ? List.of() : List.copyOf(tags);
        primaryContacts = primaryContacts == null ? List.of() : List.copyOf(primaryContacts);
        endpoints = endpoints == null ? List.of() : List.copyOf(endpoints);
    }

    /** The first active contact in position order, or null when there is none. */
    public PrimaryContactCard primaryContact() {
        return primaryContacts.isEmpty() ? null : primaryContacts.get(0);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("nodeId", nodeId);
        map.put("displayName", displayName);
        map.put("handle", handle);
        map.put("actorKind", actorKind);
        map.put("description", description);
        map.put("website", website);
        map.put("logoRef", logoRef);
        map.put("visibility", visibility);
        map.put("lifecycleStatus", lifecycleStatus);
        map.put("category", category);
        map.put("tags", tags);
        map.put("region", region);
        map.put("language", language);
        map.put("primaryContacts", primaryContacts.stream().map(PrimaryContactCard::toMap).toList());
        map.put("endpoints", endpoints);
        map.put("keyId", keyId);
        map.put("publicKey", publicKey);
        map.put("version", version);
        // Instant.toString gives ISO-8601, the form fromMap parses back.
        map.put("updatedAt", updatedAt == null ? null : updatedAt.toString());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static PresenceCard fromMap(Map<String, Object> map) {
        // A null map gives null. An unparseable updatedAt becomes null, and contact entries that
        // are not maps, or that PrimaryContactCard.fromMap rejects, are dropped. A card that lost
        // a contact or its timestamp this way has different canonical bytes from the one that was
        // signed, so its signature will not verify.
        if (map == null) return null;
        Instant updatedAt = null;
        if (map.get("updatedAt") instanceof String s && !s.isBlank()) {
            try {
                updatedAt = Instant.parse(s);
            } catch (RuntimeException ignored) {
                updatedAt = null;
            }
        }
        List<PrimaryContactCard> contacts = new ArrayList<>();
        if (map.get("primaryContacts") instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                if (entry instanceof Map<?, ?> raw) {
                    PrimaryContactCard contact = PrimaryContactCard.fromMap((Map<String, Object>) raw);
                    if (contact != null) contacts.add(contact);
                }
            }
        }
        return new PresenceCard(
                PrimaryContactCard.str(map.get("nodeId")),
                PrimaryContactCard.str(map.get("displayName")),
                PrimaryContactCard.str(map.get("handle")),
                PrimaryContactCard.str(map.get("actorKind")),
                PrimaryContactCard.str(map.get("description")),
                PrimaryContactCard.str(map.get("website")),
                PrimaryContactCard.str(map.get("logoRef")),
                PrimaryContactCard.str(map.get("visibility")),
                PrimaryContactCard.str(map.get("lifecycleStatus")),
                PrimaryContactCard.str(map.get("category")),
                PrimaryContactCard.strList(map.get("tags")),
                PrimaryContactCard.str(map.get("region")),
                PrimaryContactCard.str(map.get("language")),
                contacts,
                PrimaryContactCard.strList(map.get("endpoints")),
                PrimaryContactCard.str(map.get("keyId")),
                PrimaryContactCard.str(map.get("publicKey")),
                PrimaryContactCard.str(map.get("version")),
                updatedAt
        );
    }
}
