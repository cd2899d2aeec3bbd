/*
 * Marks a deletion by its class alone; it carries only the source and UnoObject passed to the
 * shared base event.
 */
package com.eldanix.automation.events;

import com.eldanix.model.UnoObject;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Published after a UnoObject is deleted.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UnoObjectDeletedEvent extends com.eldanix.automation.events.UnoObjectEvent {
	public UnoObjectDeletedEvent(Object source, UnoObject unoObject) {
		super(source, unoObject);
	}
}
