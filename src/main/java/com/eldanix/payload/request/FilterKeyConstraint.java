/*
 * Runtime Bean Validation constraint checked by FilterKeyValidator, placeable on fields,
 * parameters and type uses such as generic elements; a violation reports the default message
 * unless another is given.
 */
package com.eldanix.payload.request;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE_USE, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = FilterKeyValidator.class)
public @interface FilterKeyConstraint {
    String message() default "Unsupported filter key";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
