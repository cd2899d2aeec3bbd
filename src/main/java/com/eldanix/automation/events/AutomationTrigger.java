/*
 * Stores one automation trigger as a database row: a readable name, the collection it watches, an
 * event type, an optional condition formula, an active flag and its actions. Equality and hashing
 * use only the id, which gets a random UUID at construction and is kept as 36-character text.
 * Actions are the inverse side of the relation, cascaded and orphan-removed, so saving the trigger
 * writes its list and dropping an entry deletes that action.
 */
package com.eldanix.automation.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "automation_triggers")
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
@Builder
public class AutomationTrigger {
	@Id
	@Builder.Default
	@EqualsAndHashCode.Include
	@Column(columnDefinition = "CHAR(36)", nullable = false, unique = true, updatable = false)
	@JdbcTypeCode(Types.CHAR)
	private UUID id = UUID.randomUUID();

	@Column(nullable = false)
	private String name; // nombre legible del trigger

	@Column(nullable = false)
	private String collection; // nombre de la colección donde se dispara (ej: "products")

	/**
	 * Stored by constant name, so renaming a constant breaks stored rows while reordering does
	 * not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private EventType eventType; // CREATE, UPDATE, DELETE

	@Column(name = "condition_formula")
	private String condition; // condición en lenguaje tipo DSL --> "client=false" solo se cumple si client
	// es false

	@Builder.Default
	private boolean active = true;

	/**
	 * Acciones colgadas de este trigger. Se elimina el trigger, se borran las
	 * acciones.
	 */
	@OneToMany(mappedBy = "trigger", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JsonManagedReference
	@Builder.Default
	@ToString.Exclude
	private List<AutomationAction> actions = new ArrayList<>();

	/**
	 * Sets both sides of the link; a null argument throws NullPointerException from the Lombok
	 * check.
	 */
	public void addAction(@NonNull AutomationAction action) {
		action.setTrigger(this);
		this.actions.add(action);
	}

	/**
	 * Only removes the action from the list and leaves its trigger link as it was; orphan removal
	 * then deletes it on flush.
	 */
	public boolean removeAction(@NonNull AutomationAction action) {
		return this.actions.remove(action);
	}

}
