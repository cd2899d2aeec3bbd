/*
 * Checks a filter key against a fixed lowercase set, ignoring surrounding spaces and letter case,
 * for fields marked with EmptyFilterKeyConstraint.
 */
package com.eldanix.payload.request;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Locale;
import java.util.Set;

public class EmptyFilterKeyValidator implements ConstraintValidator<EmptyFilterKeyConstraint, String> {

    // допустимые ключи в нижнем регистре
    private static final Set<String> ALLOWED = Set.of(
            "performerid", "performerids",
            "priority",
            "tags",
            "typeid",
            "milestoneid",
            "status",
            "startdate",
            "duedate",
            "actualresourcehours"
    );

    @Override
    public boolean isValid(String value, ConstraintValidatorContext ctx) {
        if (value == null) return true;             // null считается допустимым
        // Trimming and lowercasing let " DueDate " match "duedate"; Locale.ROOT keeps the case
        // folding the same whatever the server's default locale is.
        return ALLOWED.contains(value.trim().toLowerCase(Locale.ROOT));
    }
}
