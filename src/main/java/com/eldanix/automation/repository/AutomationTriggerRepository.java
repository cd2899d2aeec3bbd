package com.eldanix.automation.repository;

import com.eldanix.automation.events.AutomationTrigger;
import com.eldanix.automation.events.EventType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AutomationTriggerRepository extends JpaRepository<AutomationTrigger, UUID> {

	/** Loads the actions with the trigger: the controller writes them out after the session is closed. */
	@Override
	@EntityGraph(attributePaths = "actions")
	Optional<AutomationTrigger> findById(UUID id);

	@Override
	@EntityGraph(attributePaths = "actions")
	List<AutomationTrigger> findAll();

	/** The active triggers of a collection (by name) for one event type. */
	List<AutomationTrigger> findByCollectionAndEventTypeAndActiveTrue(String collection, EventType eventType);
}
