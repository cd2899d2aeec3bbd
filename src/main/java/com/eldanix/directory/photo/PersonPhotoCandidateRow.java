/*
 * JPA entity for one photo candidate per person and image URL, with a dismissal flag and
 * timestamps; the store creates, lists and dismisses these rows.
 */
package com.eldanix.directory.photo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "person_photo_candidates")
@Getter
@Setter
public class PersonPhotoCandidateRow {

    /**
     * The key is generated in Java when the object is constructed, not by the database, and is
     * stored as character data like the person id.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "person_id", nullable = false)
    private UUID personId;

    /** Прямой URL варианта — и ключ дедупликации в рамках одной персоны. */
    @Column(name = "image_url", nullable = false, columnDefinition = "TEXT")
    private String imageUrl;

    @Column(name = "source_url", columnDefinition = "TEXT")
    private String sourceUrl;

    @Column(name = "title", columnDefinition = "TEXT")
    private String title;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /** Провайдер, нашедший вариант. */
    @Column(name = "source", length = 128)
    private String source;

    /**
     * New rows start active and only dismissal flips this flag; dismissed rows stay in the table,
     * so a later search cannot add the same URL again.
     */
    @Column(name = "dismissed", nullable = false)
    private boolean dismissed = false;

    @Column(name = "found_at", nullable = false)
    private Date foundAt = new Date();

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
