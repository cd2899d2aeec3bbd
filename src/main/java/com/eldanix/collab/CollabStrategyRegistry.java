package com.eldanix.collab;

import com.eldanix.model.ParentType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registry for collab content strategies.
 * Maps ParentType to the appropriate strategy implementation.
 */
@Component
public class CollabStrategyRegistry {
    
    private final Map<ParentType, CollabContentStrategy<?>> strategies;
    
    public CollabStrategyRegistry(
            PageCollabStrategy pageStrategy,
            TaskCollabStrategy taskStrategy) {
        // Map.of gives an immutable map that rejects null keys or values and duplicate types, so
        // adding a type means adding a constructor parameter and an entry here.
        this.strategies = Map.of(
            ParentType.PAGE, pageStrategy,
            ParentType.PROJECTTASK, taskStrategy
        );
    }
    
    /**
     * Get the strategy for the given entity type.
     * @param type the parent type (PAGE or PROJECTTASK)
     * @return the registered strategy
     * @throws IllegalArgumentException if no strategy is registered for this type
     */
    public CollabContentStrategy get(ParentType type) {
        // Map.of's get throws NullPointerException for a null type, before the
        // IllegalArgumentException below.
        CollabContentStrategy<?> strategy = strategies.get(type);
        if (strategy == null) {
            throw new IllegalArgumentException(
                "No collab content strategy registered for type: " + type
                + ". Supported types: " + strategies.keySet()
            );
        }
        return strategy;
    }
}
