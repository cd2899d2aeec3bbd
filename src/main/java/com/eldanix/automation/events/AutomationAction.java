/*
 * Abstract persisted action that belongs to one trigger and runs through execute against the
 * object whose event fired it. All subclasses share one table and are told apart by a 32-character
 * string discriminator. JSON reads and writes them polymorphically through the "type" property,
 * which currently maps only UPDATE_FIELD to UpdateFieldAction. Equality and hash code use the id
 * alone.
 */
package com.eldanix.automation.events;

import com.eldanix.model.UnoObject;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import java.sql.Types;
import java.util.UUID;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * One action hanging off an {@link AutomationTrigger}. Subclasses share the table and are told apart
 * by {@code action_type}, which is also the JSON {@code type} property.
 */
@Entity
@Table(name = "automation_actions")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "action_type", discriminatorType = DiscriminatorType.STRING, length = 32)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = UpdateFieldAction.class, name = "UPDATE_FIELD") })
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@NoArgsConstructor
public abstract class AutomationAction {
	// The id is generated in Java when the object is constructed, so equality and hash code stay
	// stable before and after saving. It is stored as 36 characters of text and is never updated.
	@Id
	@EqualsAndHashCode.Include
	@Column(columnDefinition = "CHAR(36)", nullable = false, unique = true, updatable = false)
	@JdbcTypeCode(Types.CHAR)
	private UUID id = UUID.randomUUID();

	// Required, lazily loaded owning side of the link to the trigger. As a JSON back reference it
	// is left out of output, so writing trigger and actions does not recurse. It is excluded from
	// toString so that printing does not load the proxy.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "trigger_id", nullable = false)
	@JsonBackReference
	@ToString.Exclude
	private AutomationTrigger trigger;

	/** Applies the action to the object whose event fired the trigger. */
	public abstract void execute(UnoObject obj);
}
