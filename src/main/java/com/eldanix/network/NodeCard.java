package com.eldanix.network;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The card a node shows to other nodes: who it is (id, name, key), what it can do and where it is
 * reached. {@link NodeCardSigner} signs its canonical bytes; {@link #toMap()} / {@link #fromMap(Map)}
 * are the JSON form carried in every node-to-node body, and must round-trip exactly so a receiver
 * reproduces the signed bytes.
 */
public record NodeCard(
        String nodeId,
        String name,
        String keyId,
        String publicKey,
        List<String> capabilities,
        List<String> endpoints,
        String version,
        Instant issuedAt,
        String encryptionKey) {

    /** JSON-ready form; {@code issuedAt} as ISO-8601 text, {@code encryptionKey} only when present. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nodeId", nodeId);
        m.put("name", name);
        m.put("keyId", keyId);
        m.put("publicKey", publicKey);
        m.put("capabilities", capabilities == null ? List.of() : capabilities);
        m.put("endpoints", endpoints == null ? List.of() : endpoints);
        m.put("version", version);
        m.put("issuedAt", issuedAt == null ? null : issuedAt.toString());
        if (encryptionKey != null && !encryptionKey.isBlank()) {
            m.put("encryptionKey", encryptionKey);
        }
        return m;
    }

    /**
     * Reads a card from its map form; {@code null} for a missing map. Malformed fields come back
     * empty, so the card then simply fails signature verification.
     */
    public static NodeCard fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        return new NodeCard(
                str(map.get("nodeId")),
                str(map.get("name")),
                str(map.get("keyId")),
                str(map.get("publicKey")),
                strings(map.get("capabilities")),
                strings(map.get("endpoints")),
                str(map.get("version")),
                instant(map.get("issuedAt")),
                str(map.get("encryptionKey")));
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            for (Object o : c) {
                if (o != null) out.add(o.toString());
            }
        } else if (value instanceof String s && !s.isBlank()) {
            for (String part : s.split(",")) {
                if (!part.isBlank()) out.add(part.trim());
            }
        }
        return out;
    }

    private static Instant instant(Object value) {
        if (value instanceof Instant i) return i;
        if (value instanceof Number n) return Instant.ofEpochMilli(n.longValue());
        if (value == null || value.toString().isBlank()) return null;
        try {
            return Instant.parse(value.toString());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
