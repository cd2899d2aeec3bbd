/*
 * An entity that stores one assistant conversation in assistant_conversations, inheriting the base
 * fields of WorkspaceItem and adding owner, workspace, title with its source, an optional item id,
 * a JSON text of changes and a list position. A callback run before each insert and update copies
 * the title into the inherited name, so the two never differ once flushed. The two indexes match
 * listing a user's chats in a workspace, and all chats of a workspace, by update time.
 */
package com.eldanix.ai.assistant;

import com.eldanix.model.WorkspaceItem;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One assistant conversation, stored as a workspace item with its owner, workspace and title.
 */
@Entity
@Table(name = "assistant_conversations", indexes = {
	@Index(name = "idx_assistant_conversations_owner", columnList = "user_id,workspace_id,updated_at"),
	@Index(name = "idx_assistant_conversations_workspace_updated", columnList = "workspace_id,updated_at")
})
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@SuperBuilder
@AttributeOverrides({
	// Maps the inherited timestamps to snake_case columns, both non-null, with created_at left out
	// of every update.
	@AttributeOverride(name = "createdAt", column = @Column(name = "created_at", nullable = false, updatable = false)),
	@AttributeOverride(name = "updatedAt", column = @Column(name = "updated_at", nullable = false))})
public class AssistantChat extends WorkspaceItem {

	// Also used as the title column's length, so the limit and the schema stay the same.
	public static final int TITLE_MAX_LENGTH = 255;

	// The two values stored in title_source; the builder and the no-arg constructor both start a
	// chat at auto.
	public static final String TITLE_SOURCE_AUTO = "auto";

	public static final String TITLE_SOURCE_USER = "user";

	// @Builder.Default makes builder-built chats get a random id too; without it Lombok's builder
	// would leave the id null.
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
	@Builder.Default
	private UUID id = UUID.randomUUID();

	// Not updatable: changing the owner in code is never written back once the row exists.
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID userId;

	// Not updatable either, so a chat cannot be moved to another workspace through this entity.
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID workspaceId;

	// Null means no title has been set yet.
	@Column(name = "title", length = TITLE_MAX_LENGTH)
	private String title;

	// Who set the title: TITLE_SOURCE_AUTO or TITLE_SOURCE_USER.
	@Column(name = "title_source", length = 16, nullable = false)
	@Builder.Default
	private String titleSource = TITLE_SOURCE_AUTO;

	// Unlike owner and workspace, this id may be null and may change after insert.
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "item_id", columnDefinition = "CHAR(36)")
	private UUID itemId;

	// Kept as raw TEXT; the entity neither parses nor checks the JSON.
	@Column(name = "changes_json", columnDefinition = "TEXT")
	private String changesJson;

	// Position of the chat in its list.
	@Column(name = "item_order", nullable = false, columnDefinition = "integer default 0")
	@Builder.Default
	private int order = 0;

	// A title set with setTitle reaches the name only at the next flush, not when the setter runs.
	@PrePersist
	@PreUpdate
	private void syncNameWithTitle() {
		// Keeps the item name in step with the title; a missing title becomes an empty name.
		setName(title == null ? "" : title);
	}

}
