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
 * A user's reusable assistant skill: named instructions, either always on or attached per
 * conversation ({@link AssistantConversationSkill}).
 */
@Entity
@Table(name = "assistant_skills", indexes = {
	@Index(name = "idx_assistant_skills_user", columnList = "user_id,position")})
@Getter
@Setter
@NoArgsConstructor
public class AssistantSkill {

	// Assigned in code so a fresh instance has an identity before it is persisted.
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID id = UUID.randomUUID();

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
	private UUID userId;

	@Column(name = "name", nullable = false, length = 255)
	private String name;

	@Column(name = "description", length = 500)
	private String description;

	@Column(name = "instructions", nullable = false, columnDefinition = "TEXT")
	private String instructions;

	@Column(name = "always_on", nullable = false)
	private boolean alwaysOn;

	@Column(name = "position", nullable = false)
	private int position;

	@Column(name = "created_at", nullable = false, updatable = false)
	private Instant createdAt = Instant.now();

	@Column(name = "updated_at", nullable = false)
	private Instant updatedAt = Instant.now();
}
