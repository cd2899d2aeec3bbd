package com.eldanix.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FieldDefinition {
	/**
	 * Not an entity; these fields are not mapped to any table here.
	 */
	private String name;
    private PropertyType type;
    private boolean required;
    private boolean multiple;

    /** For link fields: the target collection ID */
    private UUID targetCollectionId;

    /** For list fields: item type */
    private String itemsType;
}
