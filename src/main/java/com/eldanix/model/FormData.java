/*
 * Maps one response to a form in form_data, with its answers and metadata as text, its submission
 * state, and the visitor's device and location details.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "form_data")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FormData {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * A plain UUID column, not a relation, so loading a response does not load its form.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "form_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID formId;

    @Column(name = "f_data", columnDefinition = "TEXT")
    private String data;

    @Column(columnDefinition = "TEXT")
    private String metadata;

    /**
     * Defaults to false both for new objects and for built ones, so a response stays unsubmitted
     * until this flag is set.
     */
    @Column(nullable = false)
    @Builder.Default
    private boolean submitted = false;

    @Column(name = "submitted_at")
    private Date submittedAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    @Column(name = "visitor_id")
    private String visitorId;

    private String country;

    private String city;

    private String language;

    private String os;

    @Column(name = "device_type")
    private String deviceType;

    /**
     * A TEXT column, unlike the short location fields above it.
     */
    @Column(columnDefinition = "TEXT")
    private String geo;
}
