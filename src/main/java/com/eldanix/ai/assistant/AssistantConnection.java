package com.eldanix.ai.assistant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A saved MCP connection of one user in one workspace: the endpoint URL and an optional
 * encrypted access credential.
 */
@Entity
@Table(name = "assistant_connections", indexes = {
	@Index(name = "idx_assistant_connections_owner", columnList = "user_id,workspace_id,created_at"),
	@Index(name = "ux_assistant_connections_builtin", columnList = "builtin_key", unique = true)})
@Getter
@Setter
@NoArgsConstructor
public class AssistantConnection {

	/** The reserved connection id of the built-in connection. */
	public static final String BUILTIN_ID = "builtin";

	// Display name of the built-in connection.
	public static final String BUILTIN_NAME = "Layers";

	// Column widths of the connection fields.
	public static final int NAME_MAX_LENGTH = 255;

	public static final int URL_MAX_LENGTH = 2048;

	// 73 = 36 + 1 + 36, that is, two UUID strings joined by ':'.
	public static final int BUILTIN_KEY_MAX_LENGTH = 73;

	public static final int PROFILE_MAX_LENGTH = 32;

	public static final int ICON_URL_MAX_LENGTH = 512;

	/** The key of the built-in row for this user in this workspace; unique per pair. */
	public static String builtinKey(UUID userId, UUID workspaceId) {
		// For example "1f0e...-...:9a2b...-...". A null id would appear as the text "null".
		return userId + ":" + workspaceId;
	}

	// Assigned in code so a fresh instance has an identity before it is persisted.
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID id = UUID.randomUUID();

	// Owner and workspace are set at insert and never updated.
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID userId;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID workspaceId;

	/** Connection label. */
	@Column(name = "name", nullable = false, length = NAME_MAX_LENGTH)
	private String name;

	/** The MCP endpoint URL. */
	@Column(name = "url", length = URL_MAX_LENGTH)
	private String url;

	/** Encrypted optional MCP access credential; {@code null} when there is none. */
	@Column(name = "token_ciphertext", columnDefinition = "TEXT")
	private String tokenCiphertext;

	// A new connection starts enabled.
	@Column(name = "enabled", nullable = false)
	private boolean enabled = true;

	/** Whether this is the built-in row. */
	@Column(name = "builtin", nullable = false, updatable = false)
	private boolean builtin;

	/** {@code userId:workspaceId} for the built-in row, {@code null} for a user-saved one. */
	@Column(name = "builtin_key", length = BUILTIN_KEY_MAX_LENGTH, updatable = false)
	private String builtinKey;

	/** Access profile the connection uses. */
	@Column(name = "profile", length = PROFILE_MAX_LENGTH)
	private String profile;

	/** The connection's icon URL; {@code null} when none. */
	@Column(name = "icon_url", length = ICON_URL_MAX_LENGTH)
	private String iconUrl;

	// Set when the object is constructed. A row loaded later takes its stored value.
	@Column(name = "created_at", nullable = false, updatable = false)
	private Instant createdAt = Instant.now();

	// Nothing in this entity refreshes this field on save. Callers that change a row have to set
	// it themselves.
	@Column(name = "updated_at", nullable = false)
	private Instant updatedAt = Instant.now();

}
