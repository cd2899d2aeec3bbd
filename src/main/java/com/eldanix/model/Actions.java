/*
 * Three kinds of change: create, update and delete.
 */
package com.eldanix.model;

public enum Actions {
    CREATE,
    UPDATE,
    DELETE
}
