/*
 * Describes a user-defined collection whose field layout is stored as JSON text in schemaJson.
 * parseSchema reads the top-level "fields" array of that text into FieldDefinition objects.
 * Builder defaults give each new instance a random id, active and not-deleted flags, and fixed
 * creator and workspace UUIDs that mirror the column defaults.
 */
package com.eldanix.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "uno_collection")
@Getter @Setter @ToString 
@SuperBuilder
@NoArgsConstructor @AllArgsConstructor
public class UnoCollection extends WorkspaceItem { // Hérite de WorkspaceItem

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Builder.Default
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    @Column(name = "schema_json", columnDefinition = "TEXT")
    private String schemaJson;

    @Column(name = "icon", length = 200)
    private String icon;

    @Column(name = "type", length = 100)
    private String type;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "count")
    private int count;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(length = 36)
    @ColumnDefault("'00000000-0000-0000-0000-000000000000'")
    @Builder.Default
    private UUID createdBy = UUID.fromString("00000000-0000-0000-0000-000000000000");

    @Column(name = "is_active", nullable = false)
    @ColumnDefault("TRUE")
    @Builder.Default
    private boolean active = true;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(length = 36)
    @ColumnDefault("'00000000-0000-0000-0000-000000000000'")
    @Builder.Default
    private UUID workspaceId = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Parse le JSON "fields" => List<FieldDefinition>
     */
    public List<FieldDefinition> parseSchema() {
        // Null or empty text yields an empty list instead of an error, and the list returned on
        // this path cannot be modified.
        if (schemaJson == null || schemaJson.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(schemaJson);
            // A missing "fields" key, or one that is not an array such as {"fields":{}}, also
            // gives an empty list; other top-level keys are ignored.
            JsonNode fieldsNode = root.get("fields");
            if (fieldsNode == null || !fieldsNode.isArray()) {
                return Collections.emptyList();
            }
            List<FieldDefinition> list = new ArrayList<>();
            for (JsonNode fn : fieldsNode) {
                // Each element is bound on its own, so a single element that cannot be bound fails
                // the whole call rather than being skipped.
                FieldDefinition fd = mapper.treeToValue(fn, FieldDefinition.class);
                list.add(fd);
            }
            return list;
        } catch (Exception e) {
            // Any parse or binding failure, including malformed JSON, is rethrown unchecked with
            // the collection id so the failing row can be found.
            throw new IllegalStateException("Cannot parse schema_json of collection " + id, e);
        }
    }
}
