/*
 * Sets one named value on a UnoObject to a stored string, converted to the type it is written
 * into. execute first tries a field declared on the class of the object through reflection, and
 * otherwise writes the property of that name. convertValue handles String, int, boolean, double,
 * long and float with their wrappers, and returns the raw string for other types or failed parses.
 */
package com.eldanix.automation.events;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.eldanix.model.UnoObject;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import java.lang.reflect.Field;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
@DiscriminatorValue("UPDATE_FIELD")
@JsonTypeName("UPDATE_FIELD")
public class UpdateFieldAction extends AutomationAction {
	@Column(name = "field_name", nullable = false)
	private String fieldName; // e.g. "client"

	@Column(name = "new_value_string", columnDefinition = "TEXT")
	private String newValueString; // e.g. "true" or "ACTIVE"

	@Override
	public void execute(UnoObject obj) {
		if (obj == null) {
			log.warn("Cannot execute UpdateFieldAction '{}': target object is null", fieldName);
			return;
		}
		try {
			// getDeclaredField sees only fields declared on the runtime class itself, so inherited
			// fields go to the property path.
			Field field = obj.getClass().getDeclaredField(this.fieldName);
			field.setAccessible(true);
			Class<?> type = field.getType();
			Object converted = convertValue(type, this.newValueString);
			// For example "42" on an int field is stored as 42, while "abc" stays a string, makes
			// set throw IllegalArgumentException and is only logged below; a null value on a
			// primitive field fails the same way.
			field.set(obj, converted);
			log.info("[Automation] Field '{}' updated on object {} -> {}", this.fieldName, obj.getId(),
					this.newValueString);
		} catch (NoSuchFieldException e) {
			// Not a field of the object: the name is one of its properties, kept in the type it has.
			Object old = obj.getProperty(this.fieldName);
			// An old Integer 5 with "7" stores Integer 7; with no old value the raw string is
			// kept.
			obj.setProperty(this.fieldName, old == null ? this.newValueString : convertValue(old.getClass(), this.newValueString));
			log.info("[Automation] Property '{}' updated on object {} -> {}", this.fieldName, obj.getId(),
					this.newValueString);
		} catch (IllegalAccessException e) {
			log.warn("Illegal access updating field '{}' on {}: {}", this.fieldName, obj.getId(), e.getMessage());
		} catch (Exception e) {
			log.warn("Unexpected error updating field '{}' on {}: {}", this.fieldName, obj.getId(), e.getMessage());
		}
	}

	private Object convertValue(Class<?> type, String val) {
		if (val == null)
			return null;
		try {
			if (type == String.class)
				return val;
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(val);
			// Boolean.valueOf never throws and turns any text but "true", ignoring case, into
			// false.
			if (type == boolean.class || type == Boolean.class)
				return Boolean.valueOf(val);
			if (type == double.class || type == Double.class)
				return Double.valueOf(val);
			if (type == long.class || type == Long.class)
				return Long.valueOf(val);
			if (type == float.class || type == Float.class)
				return Float.valueOf(val);
			// For other types, fallback to String assignment
			return val;
		} catch (Exception e) {
			log.warn("Failed to convert value '{}' to type {}: {}", val, type.getSimpleName(), e.getMessage());
			return val;
		}
	}
}
