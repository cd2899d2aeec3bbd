/*
 * JPA entity for one row of form_webhook, linking a form to an outbound endpoint URL and a secret,
 * with an active flag, the creating user and audit timestamps. UUID columns are stored as
 * 36-character text through JdbcTypeCode CHAR, and the builder starts each webhook with a fresh
 * random id and active set to true.
 */
package com.eldanix.forms.webhook;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One outbound webhook subscribed to a form's submissions. Table {@code form_webhook}.
 */
@Entity
@Table(name = "form_webhook")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormWebhook {

    /**
     * The id is assigned in Java rather than by the database, so it is known before the row is
     * persisted; updatable=false keeps it fixed afterwards.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID formId;

    @Column(nullable = false, length = 2048)
    private String url;

    /**
     * Left out of toString so that logging the entity does not print the secret.
     */
    @Column(nullable = false, length = 128)
    @ToString.Exclude
    private String secret;

    @Builder.Default
    private boolean active = true;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    /**
     * Both timestamps are non-null columns and nothing in this class fills them, so callers must
     * set them before persisting.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
