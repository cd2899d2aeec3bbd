/*
 * JPA entity storing at most one photo per contact, keyed by the contact's UUID, with the owner's
 * UUID indexed so one owner's photos can be listed together. Both IDs are stored as 36-character
 * strings and the image as BYTEA.
 */
package com.eldanix.carddav;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "contact_photos",
       indexes = @Index(name = "idx_contact_photos_owner", columnList = "owner_id"))
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContactPhoto {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID contactId;

    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID ownerId;

    /**
     * Media type of the image, nullable and limited to 64 characters.
     */
    @Column(name = "content_type", length = 64)
    private String contentType;

    /** Bound as binary into a BYTEA column. */
    @JdbcTypeCode(SqlTypes.VARBINARY)
    @Column(name = "bytes", columnDefinition = "BYTEA", nullable = false)
    private byte[] bytes;

    /**
     * No automatic timestamp is configured, so this non-nullable value has to be set before
     * saving.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
