/*
 * Maps a table with at most one row per item id, since that id is the primary key; the row holds
 * only an update time.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Mutex row keyed by item id.
 */
@Entity
@Table(name = "effperm_mutex")
public class EffpermMutex {

    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "item_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID itemId;

    /**
     * Defaults to the time the object is built; the class has no lifecycle callback, so it changes
     * only through setUpdatedAt.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
