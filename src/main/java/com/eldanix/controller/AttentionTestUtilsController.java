/*
 * Inserts one attention fact built from an optional seed request, as test data, but only when the
 * property attention.test-utils.enabled is true; otherwise it answers 404 with ERR_DISABLED. Every
 * field of SeedRequest is optional. Missing or blank values fall back to the caller's id, a fixed
 * workspace id, default enum values, a random object id and a generated dedupe key. Enum names are
 * matched case-insensitively by parseEnum, and an unknown name quietly gives the default. The
 * saved entity's key fields are echoed back as a JSON map.
 */
package com.eldanix.controller;

import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionObjectType;
import com.eldanix.attention.model.AttentionPriority;
import com.eldanix.attention.model.AttentionReasonType;
import com.eldanix.attention.model.AttentionStatus;
import com.eldanix.attention.model.AttentionVerb;
import com.eldanix.attention.repo.AttentionFactRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/attention/test-utils")
@PreAuthorize("isAuthenticated()")
public class AttentionTestUtilsController {

    /**
     * Workspace stored on the fact whenever the request gives no workspaceId.
     */
    private static final UUID GLOBAL_WORKSPACE_ID = new UUID(0L, 0L);

    private final AttentionFactRepository repo;

    /**
     * Defaults to false when the property is unset, which makes the seed endpoint answer 404.
     */
    @Value("${attention.test-utils.enabled:false}")
    private boolean enabled;

    public AttentionTestUtilsController(AttentionFactRepository repo) {
        this.repo = repo;
    }

    /**
     * Every component may be null, and the request body itself may be null. Each read below guards
     * against both.
     */
    public record SeedRequest(
            UUID forUserId,
            UUID workspaceId,

            String reasonType,
            String verb,
            String priority,
            Boolean requiresAction,
            String status,

            String objectType,
            UUID objectId,

            String anchorType,
            UUID anchorId,

            UUID actorUserId,
            String snippet,
            Map<String, Object> payload,

            String link,

            String dedupeKey
    ) {}

    @PostMapping("/seed")
    public ResponseEntity<?> seed(@CurrentUser UserPrincipal currentUser, @RequestBody SeedRequest req) {
        // The flag is checked before any request field is read or anything is saved.
        if (!enabled) {
            return ResponseEntity.status(404).body(Map.of(
                    "success", false,
                    "message", "Attention test-utils disabled",
                    "code", "ERR_DISABLED"
            ));
        }

        AttentionFact f = new AttentionFact();
        // Defaults to the caller when no target user is given.
        UUID userId = req != null && req.forUserId != null ? req.forUserId : currentUser.getId();
        f.setForUserId(userId);

        UUID ws = req != null && req.workspaceId != null ? req.workspaceId : GLOBAL_WORKSPACE_ID;
        f.setWorkspaceId(ws);

        // Example: " mention " is trimmed and uppercased to MENTION, while "bogus" or null falls
        // back to MENTION.
        f.setReasonType(parseEnum(req == null ? null : req.reasonType, AttentionReasonType.MENTION, AttentionReasonType.class));
        f.setVerb(parseEnum(req == null ? null : req.verb, AttentionVerb.REVIEW, AttentionVerb.class));
        f.setPriority(parseEnum(req == null ? null : req.priority, AttentionPriority.MED, AttentionPriority.class));

        // An absent body or an absent flag gives true; only an explicit false stores false.
        boolean requiresAction = req == null || req.requiresAction == null ? true : req.requiresAction;
        f.setRequiresAction(requiresAction);

        f.setStatus(parseEnum(req == null ? null : req.status, AttentionStatus.OPEN, AttentionStatus.class));

        f.setObjectType(parseEnum(req == null ? null : req.objectType, AttentionObjectType.UNKNOWN, AttentionObjectType.class));
        // A random object id is used when none is given, so separate seeds don't share an object.
        UUID objectId = req != null && req.objectId != null ? req.objectId : UUID.randomUUID();
        f.setObjectId(objectId);

        // Example: anchorType "COMMENT" with no anchorId is dropped to null. An anchorId with no
        // type is still stored, with a null type.
        String anchorType = req != null && req.anchorType != null && !req.anchorType.isBlank() ? req.anchorType : null;
        UUID anchorId = req == null ? null : req.anchorId;
        if (anchorType != null && anchorId == null) {
            anchorType = null;
        }
        f.setAnchorType(anchorType);
        f.setAnchorId(anchorId);

        f.setActorUserId(req == null ? null : req.actorUserId);
        f.setSnippet(req == null ? null : req.snippet);
        // A null or empty payload leaves payloadJson unset rather than writing "{}".
        if (req != null && req.payload != null && !req.payload.isEmpty()) {
            f.setPayloadJson(JsonUtil.toJson(req.payload));
        }
        f.setLink(req == null ? null : req.link);

        // Example: with no key and reasonType MENTION, this builds "SEED:MENTION:" plus a random
        // UUID, so repeated seeds get distinct keys.
        String dedupeKey = req != null && req.dedupeKey != null && !req.dedupeKey.isBlank()
                ? req.dedupeKey
                : ("SEED:" + f.getReasonType().name() + ":" + UUID.randomUUID());
        f.setDedupeKey(dedupeKey);

        // The entity returned by save is the one read below, so the response carries the generated
        // id.
        AttentionFact saved = repo.save(f);

        // Map.of builds an immutable map whose iteration order is unspecified, so clients should
        // read these fields by name.
        return ResponseEntity.ok(Map.of(
                "success", true,
                "id", saved.getId(),
                "dedupeKey", saved.getDedupeKey(),
                "workspaceId", saved.getWorkspaceId(),
                "forUserId", saved.getForUserId(),
                "reasonType", saved.getReasonType().name(),
                "verb", saved.getVerb().name(),
                "priority", saved.getPriority().name(),
                "requiresAction", saved.isRequiresAction(),
                "status", saved.getStatus().name()
        ));
    }

    /**
     * Returns def for null or blank input. Otherwise the trimmed, uppercased text must equal a
     * constant name exactly.
     */
    private static <E extends Enum<E>> E parseEnum(String raw, E def, Class<E> cls) {
        if (raw == null || raw.isBlank()) return def;
        try {
            // Enum.valueOf throws IllegalArgumentException on an unknown name; it is caught below
            // and turned into the default.
            return Enum.valueOf(cls, raw.trim().toUpperCase());
        } catch (Exception ignored) {
            return def;
        }
    }

    // Minimal JSON writer for payload map
    static final class JsonUtil {
        private JsonUtil() {}
        /**
         * Writes one flat object in the map's iteration order. Keys are escaped and quoted. Null
         * values become null, and numbers and booleans are written bare with toString. Every other
         * value, nested maps and lists included, becomes a quoted string of its toString. Example:
         * {a=1, b=x} gives {"a":1,"b":"x"}.
         */
        static String toJson(Map<String, Object> map) {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            boolean first = true;
            for (var e : map.entrySet()) {
                // A comma goes before every entry except the first, so there is no trailing comma
                // and an empty map gives {}.
                if (!first) sb.append(',');
                first = false;
                sb.append('"').append(escape(e.getKey())).append('"').append(':');
                Object v = e.getValue();
                if (v == null) {
                    sb.append("null");
                } else if (v instanceof Number || v instanceof Boolean) {
                    sb.append(v.toString());
                } else {
                    sb.append('"').append(escape(v.toString())).append('"');
                }
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * The backslash is replaced first, so the backslashes added for quotes, newlines, carriage
         * returns and tabs are not doubled a second time.
         */
        private static String escape(String s) {
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
        }
    }
}
