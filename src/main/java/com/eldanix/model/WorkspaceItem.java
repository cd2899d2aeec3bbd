/*
 * Defines the shared persisted columns for workspace hierarchy items: UUID ids stored as text, a
 * parent link, audit timestamps, a soft-delete pair and access flags. Before an insert, onCreate
 * fills in any version and dates still unset, and before an update onUpdate refreshes updatedAt.
 * Access methods are stored as one comma-separated string of enum names. The list setter and both
 * JSON setters turn their input into that string through an EnumSet, which drops duplicates, NONE
 * and unknown tokens. getAccessMethodList parses the string back. The children list lives only in
 * memory.
 */
package com.eldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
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

@Getter
@Setter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@MappedSuperclass // Base class for common fields
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class WorkspaceItem {
    /**
     * Stored as the 36-character text form of the UUID, not as binary.
     */
    @Id // Marks the primary key
    @Column(columnDefinition = "CHAR(36)", unique = true, nullable = false)
    @JdbcTypeCode(Types.CHAR) // Store in DB as CHAR
    private UUID id;

    private String name;

    @Column(columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID parentId;

    /**
     * onCreate sets this to 1 when it is still null at insert.
     */
    private Long version;

    @Column(updatable = false, nullable = false)
    private Date createdAt;

    @Column(nullable = false)
    private Date updatedAt;

    @Column(name = "is_deleted", nullable = false)
    @Builder.Default
    @ColumnDefault("FALSE")
    private boolean deleted = false; // For soft deletion

    /**
     * The column is non-null, so epoch time (new Date(0)) is the default value for an item that
     * has not been deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);

    /**
     * Not persisted, so a freshly loaded item has an empty list until addChild fills it.
     */
    @Builder.Default
    @Transient
    private List<WorkspaceItem> children = new ArrayList<>(); // For hierarchical structure

    /**
     * Kept as the raw int; the ParentType getter and setter convert to and from the enum.
     */
    @Column(name = "parent_type")
    private Integer parentType;

    @Column(name = "is_public", nullable = false)
    @Builder.Default
    private boolean isPublic = false;

    /**
     * Holds comma-separated enum names in enum declaration order; null means no methods.
     */
    @Column(name = "access_methods")
    private String accessMethods;

    @Column(name = "inherit_access", nullable = false)
    @Builder.Default
    @ColumnDefault("TRUE")
    private boolean inheritAccess = true;

    @Column(name = "inherit_roles", nullable = false)
    @Builder.Default
    @ColumnDefault("TRUE")
    private boolean inheritRoles = true;

    @Column(name = "access_isolated", nullable = false)
    @Builder.Default
    @ColumnDefault("FALSE")
    private boolean accessIsolated = false;

    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID createdBy;

    @Column(name = "updated_by", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID updatedBy;

    @Column(name = "root_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID rootId;

    @Column(name = "public_root_id", columnDefinition = "CHAR(36)")
    @JdbcTypeCode(Types.CHAR)
    private UUID publicRootId;

    // Hook method to set dates before persisting the entity
    @PrePersist
    protected void onCreate() {
        // Only values still null are filled, so timestamps set explicitly through the builder
        // survive the insert; createdAt and updatedAt get the same instant.
        if (this.version == null) {
            this.version = 1L; // initial version
        }
        Date now = new Date();
        if (this.createdAt == null) {
            this.createdAt = now;
        }
        if (this.updatedAt == null) {
            this.updatedAt = now;
        }
        // Puts back the epoch value if null was set, because the column rejects null.
        if (this.deletedAt == null) {
            this.deletedAt = new Date(0);
        }
    }

    // Hook method to set updatedAt field before updating the entity
    @PreUpdate
    protected void onUpdate() {
        // Overwrites unconditionally, unlike onCreate, which keeps any preset value.
        this.updatedAt = new Date();
    }

    /**
     * The parent id comes from workId, not from this item's id, so the caller must pass the
     * matching id; parentType is not touched.
     */
    public void addChild(WorkspaceItem item, UUID workId) {
        // Set the parent ID for child items
        item.setParentId(workId);
        children.add(item);
    }

    /**
     * The child's parentId is cleared even when it was not in the list.
     */
    public void removeChild(WorkspaceItem item) {
        // Remove child items
        children.remove(item);
        item.setParentId(null); // Clear the parentId
    }

    /**
     * Reflects only the in-memory children list, not what is stored.
     */
    public boolean isLeaf() {
        // Check if the item has no children
        return (children.isEmpty());
    }

    public ParentType getParentType() {
        return ParentType.fromValue(parentType);
    }

    /**
     * Null maps to NONE's value, so this setter never writes null to the column.
     */
    public void setParentType(ParentType parentType) {
        if (parentType == null) {
            this.parentType = ParentType.NONE.getValue();
            return;
        }
        this.parentType = parentType.getValue();
    }

    @Deprecated
    @JsonIgnore
    public void setAccessMethods(List<AccessMethod> methods) {
        setAccessMethodList(methods);
    }

    // Stored as CSV in the DB.
    public void setAccessMethodList(List<AccessMethod> methods) {
        this.accessMethods = normalizeAccessMethodsToCsv(methods);
    }

    /**
     * Accepts either a JSON array or a single string under the "accessMethods" key.
     */
    @JsonSetter("accessMethods")
    private void setAccessMethodsCompat(JsonNode raw) {
        this.accessMethods = normalizeAccessMethodsFromJson(raw);
    }

    @JsonSetter("accessMethodList")
    private void setAccessMethodListCompat(JsonNode raw) {
        this.accessMethods = normalizeAccessMethodsFromJson(raw);
    }

    /**
     * An empty array gives null. So does the string "[\"none\"]": brackets and quotes are blanked
     * out, and the only token left, NONE, is skipped, which leaves an empty set.
     */
    private static String normalizeAccessMethodsFromJson(JsonNode raw) {
        if (raw == null || raw.isNull()) return null;

        EnumSet<AccessMethod> methods = EnumSet.noneOf(AccessMethod.class);
        if (raw.isArray()) {
            for (JsonNode n : raw) {
                if (n == null || n.isNull()) continue;
                addAccessMethodsFromString(methods, n.asText());
            }
        } else {
            addAccessMethodsFromString(methods, raw.asText());
        }

        return toAccessMethodsCsv(methods);
    }

    /**
     * Null, an empty list, or a list holding only NONE or nulls all give null.
     */
    private static String normalizeAccessMethodsToCsv(List<AccessMethod> in) {
        if (in == null || in.isEmpty()) return null;
        EnumSet<AccessMethod> methods = EnumSet.noneOf(AccessMethod.class);
        for (AccessMethod am : in) {
            if (am == null || am == AccessMethod.NONE) continue;
            methods.add(am);
        }
        return toAccessMethodsCsv(methods);
    }

    /**
     * Unknown tokens are skipped without error, so bad input only loses those entries.
     */
    private static void addAccessMethodsFromString(EnumSet<AccessMethod> out, String raw) {
        if (out == null) return;
        if (raw == null) return;

        String s = raw.trim();
        if (s.isEmpty()) return;
        if ("[]".equals(s)) return;
        if ("NONE".equalsIgnoreCase(s)) return;

        // Accept bracketed/quoted lists as well as plain CSV by blanking out brackets and quotes.
        s = s.replace('[', ' ')
             .replace(']', ' ')
             .replace('"', ' ')
             .replace('\'', ' ');

        // Splits on any run of commas, semicolons or whitespace. For example, ["p", 'q'] becomes "
        // p    q  ", which yields the tokens "", "p" and "q". The leading empty token is skipped
        // below.
        for (String token : s.split("[,;\\s]+")) {
            if (token == null) continue;
            String t = token.trim();
            if (t.isEmpty()) continue;
            try {
                // Locale.ROOT keeps the upper-casing independent of the default locale, for
                // example under Turkish dotted-i rules.
                AccessMethod am = AccessMethod.valueOf(t.toUpperCase(Locale.ROOT));
                if (am == AccessMethod.NONE) continue;
                out.add(am);
            } catch (IllegalArgumentException ignored) {
                // Ignore unknown tokens; keep best-effort.
            }
        }
    }

    /**
     * EnumSet iterates in declaration order, so the output order follows the enum and not the
     * input. An empty joiner gives "", which becomes null.
     */
    private static String toAccessMethodsCsv(EnumSet<AccessMethod> methods) {
        if (methods == null || methods.isEmpty()) return null;
        StringJoiner joiner = new StringJoiner(",");
        for (AccessMethod am : methods) {
            if (am == null || am == AccessMethod.NONE) continue;
            joiner.add(am.name());
        }
        String out = joiner.toString();
        return out.isBlank() ? null : out;
    }

    /**
     * Parses the stored string on every call and returns a new list; changing that list does not
     * change the entity, so setAccessMethodList must be called to store changes.
     */
    @Transient
    public List<AccessMethod> getAccessMethodList() {
        EnumSet<AccessMethod> methods = EnumSet.noneOf(AccessMethod.class);
        addAccessMethodsFromString(methods, this.accessMethods);
        return new ArrayList<>(methods);
    }
}
