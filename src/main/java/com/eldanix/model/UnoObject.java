/*
 * Stores one record of a UnoCollection, with its values held in a string-keyed map that a JPA
 * converter maps to the properties_json text column. The helper methods read and write single
 * entries and create the map on the first write.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;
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
@Table(name = "uno_object")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class UnoObject {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * Every object must belong to a collection, because the join column is non-null.
     */
    @ManyToOne
    @JoinColumn(name = "collection_id", nullable = false)
    private UnoCollection collection;

    /**
     * Mapping direct : aucun DTO intermédiaire.
     */
    @Convert(converter = PropertiesMapConverter.class)
    @Column(name = "properties_json", columnDefinition = "TEXT")
    private Map<String, Object> properties;

    // ------------------------------------------------
    // Helpers pour manipuler la Map
    // ------------------------------------------------
    public Object getProperty(String key) {
        // A missing map reads the same as a missing key: both return null, as does a key mapped to
        // null.
        if (properties == null) {
            return null;
        }
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        // Creating the HashMap lazily lets objects built without properties still accept values;
        // writing a key that is already present overwrites its previous value.
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }
}
