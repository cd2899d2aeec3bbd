package com.eldanix.appstore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose invocations should be recorded in the audit log.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Audited {
    /** Stable identifier for the audit record (e.g. {@code install}, {@code start}). */
    String action();

    /**
     * Name of the method parameter that carries the app id (e.g. {@code "appId"}).
     * Empty string means no app id is recorded (system-wide ops).
     */
    String appIdParam() default "";
}
