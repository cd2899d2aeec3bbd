/*
 * Maps a form item in forms: the shared display and ordering fields, plus the form definition and
 * its editor, UI and public settings as TEXT strings.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Form.withPayload names formData, editorConfig and uiConfig for fetching with the row;
 * publicConfig and description are not in it.
 */
@NamedEntityGraph(name = "Form.withPayload", attributeNodes = {@NamedAttributeNode("formData"), @NamedAttributeNode("editorConfig"), @NamedAttributeNode("uiConfig")})
@Entity
@Table(name = "forms")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class Form extends WorkspaceItem {

    // With @Builder.Default the builder also gets a fresh random UUID instead of null.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    private String icon;

    private String color;

    @Builder.Default
    private boolean pinned = false;

    @Builder.Default
    private boolean archived = false;

    @Builder.Default
    private boolean shared = false;

    private Integer sortOrder;

    /**
     * The column is item_order because ORDER is a reserved SQL word.
     */
    @Column(name = "item_order", nullable = false)
    @Builder.Default
    private int order = 0;

    private Date lastOpened;

    private Long size;

    @Column(columnDefinition = "TEXT")
    private String description;

    // Stored in form_data as one string; this column is separate from the FormData entity, whose
    // rows point back to a form through formId.
    @Column(name = "form_data", columnDefinition = "TEXT")
    private String formData;

    @Column(columnDefinition = "TEXT")
    private String editorConfig;

    @Column(name = "ui_config", columnDefinition = "TEXT")
    private String uiConfig;

    @Column(name = "public_config", columnDefinition = "TEXT")
    private String publicConfig;
}
