/*
 * Stores one configured LLM provider in table ai_provider: its type, endpoint URL, encrypted key,
 * capabilities, and whether it serves the whole installation or one workspace. Both UUID fields
 * are stored as 36-character text.
 */
package com.eldanix.ai.registry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Провайдер LLM. {@link #keyCiphertext} — зашифрованный ключ провайдера.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_provider")
public class AiProvider {

    public static final String TYPE_OPENAI = "openai";
    public static final String TYPE_OPENROUTER = "openrouter";
    public static final String TYPE_GONKA = "gonka";
    public static final String TYPE_CUSTOM = "custom";

    public static final String SCOPE_INSTALLATION = "INSTALLATION";
    public static final String SCOPE_WORKSPACE = "WORKSPACE";

    /**
     * No generator is declared, so the id must be assigned before the entity is saved.
     */
    @Id
    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @Column(length = 16, nullable = false)
    private String type;

    @Column(length = 120)
    private String label;

    @Column(length = 500, nullable = false)
    private String url;

    /**
     * The column is nullable, so a provider can be saved with no key.
     */
    @Column(name = "key_ciphertext", columnDefinition = "TEXT")
    private String keyCiphertext;

    /**
     * New providers default to installation scope; workspaceId is a separate nullable column, and
     * nothing in this class ties it to the scope value.
     */
    @Column(length = 16, nullable = false)
    private String scope = SCOPE_INSTALLATION;

    @JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * A primitive boolean starts false, so a new provider is disabled until enabled is set.
     */
    @Column(nullable = false)
    private boolean enabled;

    /**
     * The repository sorts by priority ascending, so lower numbers come first and the default 100
     * sorts after any smaller value.
     */
    @Column(nullable = false)
    private int priority = 100;

    /** Список {@link AiCapability#name()} через запятую; по умолчанию CHAT. */
    @Column(nullable = false, length = 200)
    private String capabilities = AiCapability.CHAT.name();

    @Column(name = "verified_at")
    private Date verifiedAt;

    @Column(name = "last_error", length = 500)
    private String lastError;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
