package com.eldanix.repository;

import java.util.Date;
import java.util.UUID;

/**
 * Projection row for recently updated workspace items.
 *
 * <p>Getter names match the query's column aliases (Spring Data JPA
 * resolves a row to a projection by getter naming convention).
 */
public interface WorkspaceItemRecentProjection {
    UUID getId();
    UUID getRootId();
    Date getUpdatedAt();
    String getName();
    String getIcon();
    /**
     * This is a boxed type, so a null column value arrives as null. Check it before unboxing.
     */
    Boolean getIsPublic();
}
