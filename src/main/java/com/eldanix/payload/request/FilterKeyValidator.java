/*
 * Accepts a filter key only if it is null or exactly one of a fixed set of names, for fields
 * marked with FilterKeyConstraint.
 */
package com.eldanix.payload.request;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class FilterKeyValidator implements ConstraintValidator<FilterKeyConstraint, String> {

    // набор допустимых ключей фильтра
    private static final Set<String> ALLOWED = Set.of(
            "status", "priority", "typeId", "performerId", "performerIds",
            "authorId", "milestoneId", "tags",
            "startDate", "dueDate", "startdate", "duedate",
            "createdAt", "createdat", "updatedAt", "updatedat",
            "actualResourceHours", "actualresourcehours"
    );

    @Override
    public boolean isValid(String value, ConstraintValidatorContext ctx) {
        // Matching is case-sensitive with no trimming, so "DueDate" or " status" fail; that is why
        // both camelCase and lowercase forms are listed.
        return value == null || ALLOWED.contains(value);
    }
}
