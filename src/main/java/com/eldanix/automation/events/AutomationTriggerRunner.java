package com.eldanix.automation.events;

import com.eldanix.automation.repository.AutomationTriggerRepository;
import com.eldanix.model.UnoObject;

import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Runs the automation triggers on the objects' events that UnoService publishes. A trigger runs its
 * actions when it is active, names the object's collection, has the event's type and its condition
 * holds. The listener runs inside UnoService's transaction, so what the actions change is saved with it.
 */
@Component
@Profile("server")
public class AutomationTriggerRunner {

	private final AutomationTriggerRepository triggers;

	public AutomationTriggerRunner(AutomationTriggerRepository triggers) {
		this.triggers = triggers;
	}

	@EventListener
	public void onObjectEvent(UnoObjectEvent event) {
		UnoObject obj = event.getUnoObject();
		EventType type = event instanceof UnoObjectCreatedEvent ? EventType.CREATE
				: event instanceof UnoObjectUpdatedEvent ? EventType.UPDATE : EventType.DELETE;
		for (AutomationTrigger trigger : triggers.findByCollectionAndEventTypeAndActiveTrue(
				obj.getCollection().getName(), type)) {
			if (holds(trigger.getCondition(), obj)) {
				trigger.getActions().forEach(action -> action.execute(obj));
			}
		}
	}

	/** No condition always holds; "client=false" holds only when the property client is false. */
	private static boolean holds(String condition, UnoObject obj) {
		if (condition == null || condition.isBlank()) {
			return true;
		}
		int eq = condition.indexOf('=');
		return eq > 0 && condition.substring(eq + 1).trim()
				.equals(String.valueOf(obj.getProperty(condition.substring(0, eq).trim())));
	}
}
