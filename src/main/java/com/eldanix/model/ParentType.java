/*
 * Enumerates the kinds of entity something can belong to, each with a fixed integer code that
 * Jackson writes for it through getValue(). Reading goes back through fromJson, which accepts a
 * number, a numeric string or a name and resolves numbers via fromValue, while ofEntity picks a
 * constant from a model object's runtime class.
 */
package com.eldanix.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

public enum ParentType {
	NONE(0),
	WORKSPACE(1),
	PAGE(2),
	PROJECT(3),
	SPRINT(4),
	PROJECTTASK(5),
	FORM(6),
	FOLDER(7),
	COMMENT(8),
	ATTACHMENT(9),
	USER(10),
	FLOW(11),
	CHATMESSAGE(12),
	MILESTONE(13),
	ROOM(14),
	ASSISTANTCHAT(15);

	/**
	 * Constant names joined by | for use as a regular-expression alternation.
	 */
	public static final String VALID_NAMES_REGEX = "NONE|WORKSPACE|PAGE|PROJECT|SPRINT|PROJECTTASK|FORM|FOLDER|COMMENT|ATTACHMENT|USER|FLOW|CHATMESSAGE|MILESTONE";

	private final int value;

	private ParentType (
			final int value) {

		this.value = value;
	}

	/**
	 * Checks run top to bottom with instanceof and the first match wins, so a subclass of a listed
	 * model gets that model's constant. Null and any unlisted class give NONE, so ROOM,
	 * CHATMESSAGE and ASSISTANTCHAT are never returned here.
	 */
	public static ParentType ofEntity(
			final Object entity) {

		if (null == entity) {
			return ParentType.NONE;
		}

		if (entity instanceof Workspace) return ParentType.WORKSPACE;
		if (entity instanceof Page) return ParentType.PAGE;
		if (entity instanceof Folder) return ParentType.FOLDER;
		if (entity instanceof Form) return ParentType.FORM;
		if (entity instanceof Project) return ParentType.PROJECT;
		if (entity instanceof Sprint) return ParentType.SPRINT;
		if (entity instanceof Milestone) return ParentType.MILESTONE;
		if (entity instanceof ProjectTask) return ParentType.PROJECTTASK;
		if (entity instanceof Comment) return ParentType.COMMENT;
		if (entity instanceof Attachment) return ParentType.ATTACHMENT;
		if (entity instanceof User) return ParentType.USER;
		if (entity instanceof Flow) return ParentType.FLOW;
		return ParentType.NONE;
	}

	/**
	 * Jackson serializes a constant as this number, e.g. PROJECTTASK as 5, not as its name.
	 */
	@JsonValue
	public int getValue() {
		return this.value;
	}

	/**
	 * Null or a blank string gives null. A Number is cut to int, so 2.9 maps to PAGE. The string "
	 * 5 " gives PROJECTTASK; "folder" fails integer parsing and is upper-cased with Locale.ROOT to
	 * FOLDER, and an unknown name makes valueOf throw. Any other JSON type throws.
	 */
	@JsonCreator
	public static ParentType fromJson(
			final Object rawValue) {

		if (null == rawValue) {
			return null;
		}

		if (rawValue instanceof Number) {
			return ParentType.fromValue(((Number) rawValue).intValue());
		}

		if (rawValue instanceof String) {
			final String trimmedValue = ((String) rawValue).trim();
			if (trimmedValue.isEmpty()) {
				return null;
			}
			try {
				return ParentType.fromValue(Integer.parseInt(trimmedValue));
			} catch (final NumberFormatException exception) {
				return ParentType.valueOf(trimmedValue.toUpperCase(Locale.ROOT));
			}
		}

		throw new IllegalArgumentException("Unknown parent type value: " + rawValue);
	}

	/**
	 * Linear scan of values(); null gives null, and a code no constant holds, such as 16, throws.
	 */
	public static ParentType fromValue(
			final Integer value) {

		if (null == value) {
			return null;
		}

		for (final ParentType parentType : ParentType.values()) {
			if (parentType.value == value) {
				return parentType;
			}
		}

		throw new IllegalArgumentException("Unknown parent type value: " + value);
	}
}
