/*
 * Bundles an HTTP status and a fixed error code with the message, so a single unchecked exception
 * type can report any custom-field failure. The static factories choose the status, and callers
 * choose the code from the constants declared here. A handler can then read getStatus and getCode
 * to build the response.
 */
package com.eldanix.exception;

import org.springframework.http.HttpStatus;

/**
 * Carries an HTTP status, a stable error code and a human-readable message for
 * custom-field validation failures.
 */
public class CustomFieldValidationException extends RuntimeException {

    /**
     * Codes are compared as exact strings; note that the option codes and VALUE_NOT_FOUND do not
     * share the ERR_CUSTOM_FIELD prefix.
     */
    public static final String INVALID_TYPE = "ERR_CUSTOM_FIELD_TYPE";
    public static final String TYPE_LOCKED = "ERR_CUSTOM_FIELD_TYPE_LOCKED";
    public static final String INVALID_NAME = "ERR_CUSTOM_FIELD_NAME";
    public static final String FIELD_NOT_FOUND = "ERR_CUSTOM_FIELD_NOT_FOUND";
    public static final String OPTION_NOT_FOUND = "ERR_FIELD_OPTION_NOT_FOUND";
    public static final String OPTIONS_NOT_SUPPORTED = "ERR_FIELD_OPTIONS_NOT_SUPPORTED";
    public static final String INVALID_LABEL = "ERR_FIELD_OPTION_LABEL";
    public static final String INVALID_VALUE = "ERR_CUSTOM_FIELD_VALUE";
    public static final String VALUE_NOT_FOUND = "ERR_TASK_ATTRIBUTE_NOT_FOUND";
    public static final String INVALID_CONFIG = "ERR_CUSTOM_FIELD_CONFIG";
    public static final String INVALID_LOCATION = "ERR_CUSTOM_FIELD_LOCATION";
    public static final String VALUE_READ_ONLY = "ERR_CUSTOM_FIELD_VALUE_READ_ONLY";
    public static final String FORBIDDEN = "ERR_CUSTOM_FIELD_FORBIDDEN";
    public static final String ALL_PROJECTS = "ERR_CUSTOM_FIELD_ALL_PROJECTS";

    private final HttpStatus status;
    private final String code;

    /**
     * The public constructor accepts any status, while the factories below fix it to 400, 404, 403
     * or 409.
     */
    public CustomFieldValidationException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * The code is passed through unchanged, e.g. badRequest(INVALID_NAME, msg) yields status 400
     * with code ERR_CUSTOM_FIELD_NAME.
     */
    public static CustomFieldValidationException badRequest(String code, String message) {
        return new CustomFieldValidationException(HttpStatus.BAD_REQUEST, code, message);
    }

    public static CustomFieldValidationException notFound(String code, String message) {
        return new CustomFieldValidationException(HttpStatus.NOT_FOUND, code, message);
    }

    /**
     * Unlike the other factories, this one takes no code and always sets FORBIDDEN, so every 403
     * built here carries ERR_CUSTOM_FIELD_FORBIDDEN.
     */
    public static CustomFieldValidationException forbidden(String message) {
        return new CustomFieldValidationException(HttpStatus.FORBIDDEN, FORBIDDEN, message);
    }

    public static CustomFieldValidationException conflict(String code, String message) {
        return new CustomFieldValidationException(HttpStatus.CONFLICT, code, message);
    }

    public String getCode() {
        return code;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
