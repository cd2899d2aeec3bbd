package com.eldanix.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One field of a workspace item changed by an update: the field name with its old and new value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Change {
    private String field;
    private Object oldValue;
    private Object newValue;
}
