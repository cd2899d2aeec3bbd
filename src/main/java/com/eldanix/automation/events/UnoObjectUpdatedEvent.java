/*
 * Marks an update by its class alone; it carries only the source and UnoObject passed to the
 * shared base event.
 */
package com.eldanix.automation.events;

import com.eldanix.model.UnoObject;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Published after a UnoObject is updated.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UnoObjectUpdatedEvent extends com.eldanix.automation.events.UnoObjectEvent {
	public UnoObjectUpdatedEvent(Object source, UnoObject unoObject) {
		super(source, unoObject);
	}
}
