package com.eldanix.automation.events;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Types of domain events that can trigger an automation rule
 */
@Schema(description = "Domain event types that can activate an automation trigger")
public enum EventType {
	@Schema(description = "A new object was created")
	CREATE,

	@Schema(description = "An existing object was updated")
	UPDATE,

	@Schema(description = "An existing object was deleted")
	DELETE
}
