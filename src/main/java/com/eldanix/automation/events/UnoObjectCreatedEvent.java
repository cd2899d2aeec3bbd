/*
 * Marks a creation by its class alone; it carries only the source and UnoObject passed to the
 * shared base event.
 */
package com.eldanix.automation.events;

import com.eldanix.model.UnoObject;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Published after a UnoObject is created.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UnoObjectCreatedEvent extends com.eldanix.automation.events.UnoObjectEvent {
	public UnoObjectCreatedEvent(Object source, UnoObject unoObject) {
		super(source, unoObject);
	}
}
