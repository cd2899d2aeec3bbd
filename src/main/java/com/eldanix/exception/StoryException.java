package com.eldanix.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A story request refused with its own HTTP status and error code.
 */
@Getter
public class StoryException extends RuntimeException {

    private final HttpStatus status;
    private final String code;

    public StoryException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
