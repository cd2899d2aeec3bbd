package com.eldanix.automation.events;

import com.eldanix.model.UnoObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.context.ApplicationEvent;

/**
 * Base class for UnoObject domain events related to automation. Carries the
 * UnoObject instance.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@ToString(callSuper = true)
public abstract class UnoObjectEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	private final transient UnoObject unoObject;

	protected UnoObjectEvent(Object source, UnoObject unoObject) {
		super(source);
		this.unoObject = unoObject;
	}
}
