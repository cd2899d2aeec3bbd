/*
 * Stores one sender address a user may send from through one of their connected mailbox accounts,
 * with its relationship to that account and the result of its latest validation. The service's
 * create builds rows, markValid and markInvalid update them, and view turns them into
 * MailSendIdentityViews.Identity. The unique constraint allows each address once per account, and
 * the service lowercases emails before saving, so differently cased spellings of one address also
 * collide.
 */
package com.eldanix.mailbox.identity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A reusable sender identity belonging to a connected mailbox account.
 */
@Entity
@Table(name = "mail_send_identities",
        uniqueConstraints = @UniqueConstraint(name = "uk_mail_identity_account_email", columnNames = {"account_id", "email"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailSendIdentity {

    // The field initializer gives every new instance, from the builder or the no-argument
    // constructor, a random id before it is saved.
    @Id
    @Column(name = "id")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    @Column(name = "email", length = 320, nullable = false)
    private String email;

    @Column(name = "display_name", length = 320)
    private String displayName;

    @Enumerated(EnumType.STRING)
    @Column(name = "identity_type", length = 32, nullable = false)
    private MailIdentityType identityType;

    // Nullable; the service's view reports a null value as UNKNOWN.
    @Enumerated(EnumType.STRING)
    @Column(name = "validation", length = 32)
    private MailIdentityValidation validation;

    @Column(name = "validation_error", length = 500)
    private String validationError;

    @Column(name = "validated_at")
    private Date validatedAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
