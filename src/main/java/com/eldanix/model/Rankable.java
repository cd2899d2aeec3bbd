/*
 * Contract for objects exposing a readable and writable long sort order.
 */
package com.eldanix.model;

public interface Rankable {
    long getSortOrder();
    void setSortOrder(long sortOrder);
}
