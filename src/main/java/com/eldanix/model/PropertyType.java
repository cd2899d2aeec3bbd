package com.eldanix.model;

/**
 * Value type of a field in an UnoCollection schema ("type" in the schema JSON, by constant name).
 */
public enum PropertyType {
    STRING,
    NUMBER,
    BOOLEAN,
    DATE,
    RELATION,
    ARRAY
}
