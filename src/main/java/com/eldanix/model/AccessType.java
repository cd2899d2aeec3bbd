package com.eldanix.model;

/**
 * Определяет тип доступа к слою.
 */
public enum AccessType {
    PUBLIC, PRIVATE, TIME_LIMITED, SINGLE_USE, NO_PUBLIC_LINK
}
