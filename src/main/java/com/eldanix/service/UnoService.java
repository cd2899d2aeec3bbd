/*
 * Manages user-defined collections, each carrying a JSON schema, and the objects stored in them as
 * property maps. Collection methods build or change the collection entity and save it through the
 * collection repository. Object methods load the owning collection and check the properties
 * against that collection's schema fields, which can also convert values in place, before saving.
 * They publish a created, updated or deleted event for each object change. Filtering and sorting
 * load every object of a collection and work on them in memory.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.automation.events.UnoObjectCreatedEvent;
import com.eldanix.automation.events.UnoObjectDeletedEvent;
import com.eldanix.automation.events.UnoObjectUpdatedEvent;
import com.eldanix.model.FieldDefinition;
import com.eldanix.model.UnoCollection;
import com.eldanix.model.UnoObject;
import com.eldanix.repository.UnoCollectionRepository;
import com.eldanix.repository.UnoObjectRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UnoService {

    private final UnoCollectionRepository colRepo;
    private final UnoObjectRepository objRepo;
    private final ApplicationEventPublisher eventPublisher;

    public UnoService(UnoCollectionRepository colRepo,
            UnoObjectRepository objRepo,
            ApplicationEventPublisher eventPublisher) {
        this.colRepo = colRepo;
        this.objRepo = objRepo;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Creates collection for a user and optional workspace
     */
    public UnoCollection createCollection(String name, String schemaJson,
            UUID createdBy, UUID workspaceId) {
        UnoCollection col = new UnoCollection();
        col.setName(name);

        col.setCreatedAt(new Date());
        col.setSchemaJson(schemaJson);
        col.setUpdatedAt(new Date());
        col.setDeleted(false);
        // new Date(0) is the Unix epoch, so a live collection carries an epoch deletion time until
        // a soft delete replaces it with the real one.
        col.setDeletedAt(new Date(0));
        col.setCreatedBy(createdBy);
        if (workspaceId != null) {
            col.setWorkspaceId(workspaceId);
        }
        // The count is the number of parsed schema fields, so a schema with two field entries
        // gives 2, and an empty or unparseable schema gives 0.
        validateCollectionSchema(schemaJson);
        List<FieldDefinition> fields = parseSchemaJson(schemaJson);
        col.setCount(fields.size());
        if (!fields.isEmpty()) {
            col.setType("custom");
        } else {
            col.setType("system");
        }
        col.setType("custom");
        col.setActive(true);
        return colRepo.save(col);
    }

    public UnoCollection createCollection(String name, String schemaJson, UUID createdBy) {
        return createCollection(name, schemaJson, createdBy, null);
    }

    /**
     * Updates an existing collection; null arguments leave the field unchanged.
     * If newSchemaJson != null, it is validated again
     */
    public UnoCollection updateCollection(UUID colId,
            String newName,
            String newSchemaJson,
            String newIcon,
            String ignoreType,
            String newDescription,
            int ignoreCount,
            UUID newWorkspaceId) {
        UnoCollection col = getCollection(colId); // aruncă dacă nu există
        if (newName != null) {
            col.setName(newName);
        }
        // Only the collection is updated here; objects already stored are not re-checked, and the
        // new schema applies to later create and update calls.
        if (newSchemaJson != null) {
            // validăm și salvăm
            validateCollectionSchema(newSchemaJson);
            col.setSchemaJson(newSchemaJson);
            List<FieldDefinition> fields = parseSchemaJson(newSchemaJson);
            col.setCount(fields.size());
            if (!fields.isEmpty()) {
                col.setType("custom");
            } else {
                col.setType("system");
            }
        }
        col.setType("custom");
        if (newIcon != null) {
            col.setIcon(newIcon);
        }
        if (newDescription != null) {
            col.setDescription(newDescription);
        }
        if (newWorkspaceId != null) {
            col.setWorkspaceId(newWorkspaceId);
        }
        // The update time is refreshed on every call, even when all optional arguments are null
        // and nothing else changed.
        col.setUpdatedAt(new Date());
        return colRepo.save(col);
    }

    public List<UnoCollection> getCollectionsForUser(UUID userId, UUID workspaceId) {
        if (workspaceId != null && !workspaceId.equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) {
            return colRepo.findByCreatedByAndWorkspaceId(userId, workspaceId);
        }
        // Without a usable workspace filter, every collection created by the user is returned,
        // whatever its workspace.
        return colRepo.findByCreatedBy(userId);
    }

    public List<UnoCollection> getCollectionsForUser(UUID userId) {
        return colRepo.findByCreatedBy(userId);
    }

    /**
     * Selectează o singură colecție
     */
    public UnoCollection getCollection(UUID colId) {
        // An unknown id raises NoSuchElementException carrying the id. Every method that goes
        // through here fails that way before it changes anything.
        return colRepo.findById(colId)
                .orElseThrow(() -> new NoSuchElementException("Collection not found: " + colId));
    }

    /**
     * Deletes a collection. Is "permanent" = hard delete, otherwise soft delete
     */
    public void deleteCollection(UUID colId, boolean permanent) {
        if (permanent) {
            // The hard delete removes the row directly by id, while the soft-delete branch first
            // loads the collection and so fails on an unknown id.
            colRepo.deleteById(colId);
        } else {
            UnoCollection col = getCollection(colId);
            col.setDeleted(true);
            col.setDeletedAt(new Date());
            colRepo.save(col);
        }
    }

    /**
     * Sets whether a collection is active
     */
    public UnoCollection setCollectionActive(UUID colId, boolean active) {
        UnoCollection col = getCollection(colId);
        col.setActive(active);
        col.setUpdatedAt(new Date());
        return colRepo.save(col);
    }

    /**
     * *****************************************************
     * UnoObject
     * *****************************************************
     */

    /**
     * Creates an object in a collection
     * 
     */
    public UnoObject createObject(UUID colId, Map<String, Object> props) {
        // Validation may rewrite values inside the caller's map, for example "42" to 42.0 for a
        // NUMBER field. The map must therefore be mutable, and the caller sees the converted
        // values afterwards.
        UnoCollection col = getCollection(colId);
        // vrem să validezi "props" vs col.getSchemaJson
        validateProperties(props, col.getSchemaJson());
        UnoObject obj = new UnoObject();
        obj.setCollection(col);
        obj.setProperties(props);
        obj.setDeleted(false);
        UnoObject saved = objRepo.save(obj);
        // The event is published after save, so listeners receive the persisted entity rather than
        // the unsaved one.
        eventPublisher.publishEvent(new UnoObjectCreatedEvent(this, saved));
        return saved;
    }

    /**
     * Search a UnoObject by ID
     */
    public UnoObject getObject(UUID objId) {
        return objRepo.findById(objId)
                .orElseThrow(() -> new NoSuchElementException("Object not found: " + objId));
    }

    /**
     * Updates an object (a row in collection)
     * newProps - but we will ensure it has the conditions of our collection
     */
    public UnoObject updateObject(UUID objId, Map<String, Object> newProps) {
        UnoObject existing = getObject(objId);
        UnoCollection col = existing.getCollection();
        // merge props
        Map<String, Object> merged = new HashMap<>(existing.getProperties());
        // Keys in newProps override stored ones: stored {a:1, b:2} merged with {b:3} gives {a:1,
        // b:3}. A key sent with a null value clears the field, and a required field cleared this
        // way is rejected.
        merged.putAll(newProps);
        // validăm merged
        validateProperties(merged, col.getSchemaJson());
        existing.setProperties(merged);
        UnoObject saved = objRepo.save(existing);
        eventPublisher.publishEvent(new UnoObjectUpdatedEvent(this, saved));
        return saved;
    }

    /**
     * Deletes object
     */
    public void deleteObject(UUID objId) {
        // An unknown id throws here, before any event is published or anything is deleted.
        UnoObject existing = getObject(objId);
        // Fire event before we actually delete
        eventPublisher.publishEvent(new UnoObjectDeletedEvent(this, existing));
        objRepo.deleteById(objId);
    }

    /**
     * All objects from a collection
     */
    public List<UnoObject> findObjectsByCollection(UUID colId) {
        return objRepo.findByCollectionId(colId);
    }

    /**
     * Currently accepts every schema.
     */
    private void validateCollectionSchema(String schemaJson) {
    }

    /**
     * Checks each schema field against props and throws IllegalArgumentException on the first
     * violation. Accepted values may be replaced in props with a converted form.
     */
    private void validateProperties(Map<String, Object> props, String schemaJson) {

        List<FieldDefinition> fields = parseSchemaJson(schemaJson);
        // A collection without parsed fields accepts any properties unchecked.
        if (fields.isEmpty()) {
            // schema nu conține .fields? not good.
            return;
        }

        for (FieldDefinition fdef : fields) {
            String fieldName = fdef.getName();
            Object value = props.get(fieldName);

            // Verif. required
            if (fdef.isRequired() && value == null) {
                throw new IllegalArgumentException("Field '" + fieldName + "' is required.");
            }
            // Optional fields that are missing skip every type check.
            if (value == null) {
                continue;
            }

            // tipul
            switch (fdef.getType()) {
                case STRING:
                    // Non-string values are converted with String.valueOf, so 5 becomes "5" and
                    // true becomes "true".
                    if (!(value instanceof String)) {
                        // forțam "toString"
                        value = String.valueOf(value);
                        props.put(fieldName, value);
                    }
                    break;

                case NUMBER:
                    // Any Number is kept as is, so an Integer stays an Integer. A numeric string
                    // such as "42" is replaced by the Double 42.0, and "abc" is rejected.
                    if (value instanceof Number) {
                        // accept
                    } else if (value instanceof String) {
                        try {
                            Double d = Double.valueOf((String) value);
                            props.put(fieldName, d);
                        } catch (Exception e) {
                            throw new IllegalArgumentException(
                                    "Field '" + fieldName + "' must be NUMBER. Got: " + value);
                        }
                    } else {
                        throw new IllegalArgumentException("Field '" + fieldName + "' must be NUMBER. Got: " + value);
                    }
                    break;

                case BOOLEAN:
                    if (value instanceof Boolean) {
                        // ok
                    } else if (value instanceof String s) {
                        // Strings are matched ignoring case, so "TRUE" becomes true. Other words
                        // such as "yes" are rejected, and so are numbers like 1.
                        if ("true".equalsIgnoreCase(s)) {
                            props.put(fieldName, true);
                        } else if ("false".equalsIgnoreCase(s)) {
                            props.put(fieldName, false);
                        } else {
                            throw new IllegalArgumentException("Field '" + fieldName + "' must be BOOLEAN. Got: " + s);
                        }
                    } else {
                        throw new IllegalArgumentException("Field '" + fieldName + "' must be BOOLEAN. Got: " + value);
                    }
                    break;

                case DATE:
                    // Validate ISO date-time, stored back as normalized string
                    if (value instanceof String) {
                        String s = (String) value;
                        try {
                            // LocalDateTime.parse needs a local ISO date-time, so a date alone or
                            // a value with an offset or zone fails. toString writes the value back
                            // in normalized form, leaving out seconds that are zero.
                            LocalDateTime dt = LocalDateTime.parse(s);
                            props.put(fieldName, dt.toString());
                        } catch (Exception e) {
                            throw new IllegalArgumentException(
                                    "Field '" + fieldName + "' must be DATE(ISO). Got: " + value);
                        }
                    } else {
                        throw new IllegalArgumentException(
                                "Field '" + fieldName + "' must be DATE(ISO). Got: " + value);
                    }
                    break;
                case RELATION:
                    // Stocare => UUID in props
                    // single or multiple
                    if (fdef.isMultiple()) {
                        // value is List<Object> presumably
                        if (!(value instanceof List<?>)) {
                            throw new IllegalArgumentException(
                                    "Field '" + fieldName + "' must be a list of UUIDs.");
                        }
                        // Each element must convert to a UUID of an existing object in the target
                        // collection. The list itself is left in props as it was given.
                        List<?> listVal = (List<?>) value;
                        // fiecare element => "UUID"
                        for (Object item : listVal) {
                            UUID relId = convertToUUID(item);
                            checkRelationExists(relId, fdef.getTargetCollectionId(), fieldName);
                        }
                    } else {
                        // single
                        UUID relId = convertToUUID(value);
                        checkRelationExists(relId, fdef.getTargetCollectionId(), fieldName);
                        // A single relation given as a string is replaced by the parsed UUID
                        // object.
                        props.put(fieldName, relId); // store
                    }
                    break;
                case ARRAY:
                    // Only the container type is checked; the element types of the list are not.
                    if (!(value instanceof List)) {
                        throw new IllegalArgumentException("Field '" + fieldName + "' must be an array");
                    }
                    break;
            }
        }
    }

    /**
     * Turns the schema's "fields" array into FieldDefinition objects. A null or empty schema, or
     * one without a "fields" array, yields an empty list.
     */
    private List<FieldDefinition> parseSchemaJson(String schemaJson) {
        // e.g. the format is:
        // {
        // "fields":[
        // {"name":"prop1","type":"STRING","required":true},
        // {"name":"prop2","type":"NUMBER","required":false}
        // ]
        // }
        if (schemaJson == null || schemaJson.isEmpty()) {
            return Collections.emptyList();
        }

        // Any failure, such as malformed JSON or an element that cannot map to FieldDefinition, is
        // printed and yields an empty list. Callers then treat the schema as having no fields.
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(schemaJson);
            JsonNode fieldsNode = root.get("fields");
            if (fieldsNode == null || !fieldsNode.isArray()) {
                return Collections.emptyList();
            }

            List<FieldDefinition> result = new ArrayList<>();
            for (JsonNode node : fieldsNode) {
                FieldDefinition fd = mapper.treeToValue(node, FieldDefinition.class);
                result.add(fd);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Accepts a UUID as is or parses a string form. Any other type, including null, raises
     * IllegalArgumentException.
     */
    private UUID convertToUUID(Object val) {
        if (val instanceof UUID)
            return (UUID) val;
        if (val instanceof String)
            try {
                return UUID.fromString((String) val);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot parse relation ID as UUID: " + val);
            }
        throw new IllegalArgumentException("Relation ID must be a string (UUID), got: " + val);
    }

    /**
     * Checks if an object with relId really exists and if it is from targetCollId
     */
    private void checkRelationExists(UUID relId, UUID targetCollId, String fieldName) {
        // if targetCollId is null => not good ?

        if (targetCollId == null) {
            // The target collection is checked before the database lookup, so a field without one
            // fails whatever id is given.
            throw new IllegalArgumentException(
                    "Field '" + fieldName + "' has RELATION but no targetCollectionId specified.");
        }

        // search in db
        UnoObject linked = objRepo.findById(relId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Relation: object with id " + relId + " not found."));

        // is linked from targetCollId?
        UUID actualCollId = linked.getCollection().getId();
        // The linked object must exist and sit in exactly the target collection; an object from
        // any other collection is rejected.
        if (!actualCollId.equals(targetCollId)) {
            throw new IllegalArgumentException(
                    "Relation: object with id " + relId +
                            " belongs to collection " + actualCollId +
                            ", not " + targetCollId);
        }
    }

    /**
     * Fetches the objects of a collection that match all filters
     */
    public List<UnoObject> findObjectsByCollectionWithFilter(UUID colId, Map<String, Object> filters) {
        // get all objects
        List<UnoObject> all = objRepo.findByCollectionId(colId);

        // FILTER THEM in memory
        return all.stream()
                .filter(obj -> matchesAllFilters(obj, filters))
                .collect(Collectors.toList());
    }

    /**
     * BONUS METHOD
     * Sortează (în memory) lista filtrată după un câmp
     * dacă e numere => comparație numerică
     * dacă e string => compare lexicografic
     * ascending / descending
     */
    public List<UnoObject> findAndSortInMemory(UUID colId, Map<String, Object> filters,
            String sortField, boolean asc) {
        // 1) FILTRU
        List<UnoObject> filtered = findObjectsByCollectionWithFilter(colId, filters);

        // 2) SORT in memory
        if (sortField == null || sortField.isEmpty()) {
            // no sort
            return filtered;
        }

        // Sorts the filtered list in place. Null values come first when ascending and last when
        // descending, so [3, null, 1] becomes [null, 1, 3] ascending and [3, 1, null] descending.
        filtered.sort((o1, o2) -> {
            Object v1 = o1.getProperties().get(sortField);
            Object v2 = o2.getProperties().get(sortField);

            // simplu: dacă vreuna e null => o consider mic
            if (v1 == null && v2 == null)
                return 0;
            if (v1 == null)
                return (asc ? -1 : 1);
            if (v2 == null)
                return (asc ? 1 : -1);

            // dacă sunt numere
            if (v1 instanceof Number && v2 instanceof Number) {
                // Two Numbers are compared as doubles, so an Integer 10 and a Double 9.5 order
                // numerically.
                double d1 = ((Number) v1).doubleValue();
                double d2 = ((Number) v2).doubleValue();
                return asc ? Double.compare(d1, d2) : Double.compare(d2, d1);
            }

            // fallback => compare strings
            String s1 = v1.toString();
            // Mixed or non-numeric values are compared by their string forms, so 10 and "9" order
            // as "10" before "9".
            String s2 = v2.toString();
            return asc ? s1.compareTo(s2) : s2.compareTo(s1);
        });

        return filtered;
    }

    /**
     * Helper: check if for each (fieldName -> value) in filters,
     * the "obj.getProperties().get(fieldName)" has to match.
     */
    private boolean matchesAllFilters(UnoObject obj, Map<String, Object> filters) {
        // Every filter must match, so an empty filter map matches every object.
        for (Map.Entry<String, Object> e : filters.entrySet()) {
            String fieldName = e.getKey();
            // The expected value is compared as text, and a null filter value becomes the string
            // "null".
            String expectedStr = String.valueOf(e.getValue()); // e.g. "true", "John", "42"

            Object actualVal = obj.getProperties().get(fieldName);
            // An object lacking the field, or holding null in it, never matches that filter.
            if (actualVal == null) {
                // dacă row-ul nu are cimp --> fail
                return false;
            }

            // comparații "flexibile"
            if (actualVal instanceof Boolean boolActual) {
                // Any expected text other than "true", ignoring case, counts as false, so a filter
                // of "yes" matches stored false values.
                boolean boolExpected = "true".equalsIgnoreCase(expectedStr);
                if (boolExpected != boolActual) {
                    return false;
                }
            } else if (actualVal instanceof Number numActual) {
                // compared by numeric value, so a Double 42.0 matches a filter of "42" or 42
                try {
                    if (Double.compare(numActual.doubleValue(), Double.parseDouble(expectedStr)) != 0) {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    // A filter that cannot be parsed as a number, such as "abc", never matches a
                    // numeric field.
                    return false;
                }
            } else {
                // fallback => check string
                if (!String.valueOf(actualVal).equals(expectedStr)) {
                    // Other values, including UUIDs, match only when their string form is exactly
                    // equal, with case significant.
                    return false;
                }
            }
        }
        // if all good => true
        return true;
    }
}
