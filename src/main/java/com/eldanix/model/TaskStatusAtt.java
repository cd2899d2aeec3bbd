package com.eldanix.model;

/**
 * State of an attachment processing task. Stored by name.
 */
public enum TaskStatusAtt {
    PENDING,
    DONE,
    ERROR
}
