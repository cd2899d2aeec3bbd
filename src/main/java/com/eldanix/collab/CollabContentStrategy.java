package com.eldanix.collab;

import java.util.Optional;
import java.util.UUID;

/**
 * Strategy interface for entity-specific collab operations.
 * Provides a uniform API across pages and tasks for loading, saving,
 * and accessing content during collab sessions.
 * 
 * @param <E> the entity type (Page or ProjectTask)
 */
public interface CollabContentStrategy<E> {
    
    /**
     * Load the full entity (including payload) for the given ID.
     * @param id the entity ID
     * @return the entity, or an empty Optional if not found
     */
    Optional<E> loadEntity(UUID id);
    
    /**
     * Get the current version of the entity.
     * @param entity the entity
     * @return the version attribute
     */
    Long getVersion(E entity);
    
    /**
     * Get the current content (full HTML) of the entity.
     * @param entity the entity
     * @return the content text
     */
    String getContent(E entity);
    
    /**
     * Apply content to the entity (UPDATE).
     * @param entity the entity to modify
     * @param content the new content (HTML)
     * @param plainText the plain text extracted from content
     */
    void applyContent(E entity, String content, String plainText);
    
    /**
     * Set the version on the entity.
     * @param entity the entity
     * @param newVersion the new version value
     */
    void setVersion(E entity, long newVersion);
    
    /**
     * Persist the entity.
     * @param entity the entity to save
     */
    void save(E entity);
}
