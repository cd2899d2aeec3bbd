package com.eldanix.ai.assistant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * One per-tool permission rule for an assistant connection: the rule's mode
 * decides whether the tool is allowed or blocked. Rules are keyed by connection.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "assistant_tool_rules",
        indexes = @Index(name = "idx_assistant_tool_rules_connection", columnList = "connection_id,tool_name"))
public class AssistantToolRule {

    public static final String MODE_ALLOW = "allow";
    public static final String MODE_BLOCK = "block";
    /**
     * These are the only values normalize ever returns. The legacy "ask" is accepted on input but
     * never returned.
     */
    public static final Set<String> MODES = Set.of(MODE_ALLOW, MODE_BLOCK);

    public static final int TOOL_NAME_MAX_LENGTH = 255;

    /**
     * Older mode word still accepted on input; it is read as allow.
     */
    private static final String LEGACY_MODE_ASK = "ask";

    /**
     * The id is assigned at construction, so a new rule has its key before it is saved.
     */
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "connection_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID connectionId;

    @Column(name = "tool_name", nullable = false, length = TOOL_NAME_MAX_LENGTH)
    private String toolName;

    @Column(name = "mode", nullable = false, length = 16)
    private String mode;

    /**
     * Canonicalizes a mode word: trims and lowercases, maps the legacy "ask"
     * to allow, and returns {@code null} for anything outside {@link #MODES}.
     */
    public static String normalize(String raw) {
        // Null input and unknown words both give null, so callers cannot tell them apart.
        if (raw == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String mode = raw.trim().toLowerCase(Locale.ROOT);
        if (LEGACY_MODE_ASK.equals(mode)) {
            return MODE_ALLOW;
        }
        return MODES.contains(mode) ? mode : null;
    }
}
