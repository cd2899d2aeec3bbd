package com.eldanix.service.meetingimport;

/**
 * A refused text-meeting import, with the stable error code the controller
 * maps to an HTTP status.
 */
public class MeetingImportException extends RuntimeException {

    private final String code;

    public MeetingImportException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
